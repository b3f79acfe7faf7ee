/*
 * Pairs a matching record's field values with nn, its 1-based position among all data rows, which
 * RecordsView shows in the title.
 */
package mivenix;

import java.util.Vector;

public class OneRecord
{
    Vector data;
    int nn;

    public OneRecord(int inN, Vector inData)
    {
        nn = inN;
        data = inData;
    }
}
