package mivenix.labels;

import mivenix.MiveNix;

/** A MiveNix whose readLabels reads the miveNix.txt beside this class, in the test resources. */
public class LabelFile extends MiveNix
{
}
