/*
 * Decodes a compressed resource byte by byte, in a simple back-reference scheme. Each control byte
 * starts either a raw run of 1 to 8 literal bytes or a copy of 1 to 8 earlier bytes from up to
 * 4095 bytes back. Decoded bytes go into cache, and read hands them out until lastReaded catches
 * up with currentPosition, then decodes one more step. resetData must run before the first read,
 * because it opens the stream that decompressNext reads.
 */
package mivenix;

import java.io.IOException;
import java.io.InputStream;

public class Decompressor
{
    int currentPosition = 0;
    int cBufferSize = 4096;
    byte[] cache;
    byte[] tmpArr = new byte[cBufferSize];

    int lastReaded=0;

    InputStream is;
    byte[] symbolArray = new byte[2];
    String resourceName;
    
    MiveNix midlet;
    public Decompressor(MiveNix m, String resName)
    {
        midlet = m;
        resourceName = resName;

        cache = new byte[2*cBufferSize];
    }

    public int read() throws IOException
    {
        // -1 marks the end of data; other values are unsigned bytes
        int i = -1;

        try
        {
            // When every decoded byte has been handed out, one more control step is decoded. If
            // the stream is at its end, i stays -1.
            if(lastReaded>=currentPosition)
            {
                if(decompressNext())
                {
                    lastReaded++;
                    i = cache[lastReaded-1] & 255;
                }
            }
            else
            {
                lastReaded++;
                i = cache[lastReaded-1] & 255;
            }
        }
        catch(Throwable t)
        {
            midlet.showErrorAlert("read: "+t.toString()+"\ni="+i+"\nthis.lastReaded="+lastReaded+"\nthis.currentPosition="+currentPosition+"\nthis.cache.length="+cache.length);
            t.printStackTrace();
        }

        return i;
    }
    
    public void resetData()
    {
        try
        {
            currentPosition = 0;
            lastReaded = 0;
    
            if(is!=null)
                is.close();
            is = null;
            System.gc();
            is = this.getClass().getResourceAsStream(resourceName);
        }
        catch(Throwable t)
        {
            midlet.showErrorAlert("resetData: "+t.toString());
            t.printStackTrace();
        }
    }
    
    boolean decompressNext() throws IOException
    {
        // Shifting before decoding leaves room for the at most 8 bytes one step can add.
        shiftBuffer();

        int code = is.read();
        if(code<0)
            return false;
        
        // bit 7: link flag, bits 4-6: length-1, bits 0-3: high bits of distance
        int flag = code>>7;
        // For example, code 0x93 (147) gives flag 1, size ((147>>4)&7)+1 = 2 and dist256 = 3*256 =
        // 768. A following byte 0x10 then makes the distance 784.
        int size = code>>4;
            size &= 7;
            size+=1;
        int dist256 = code&15;
            dist256 *= 256;
        
        if(flag==0)
        {//raw
            appendRaw(size);
        }
        else
        {//link
            int distance;
            distance = is.read(); // distance mod 256
                distance |= dist256;
            appendLink(distance, size);
        }
    return true;
    }

    void appendRaw(int size) throws IOException
    {
            for(int k=0;k<size;k++)
            {
                int value;
                value = is.read();
                appendBuffer((byte)value);
            }
    }
    
    void appendLink(int distance, int size) throws IOException
    {
        // Every byte of the chunk is taken before any is appended. So a reference with a distance
        // smaller than its size reads the cache as it was before this step.
        int begin = currentPosition-distance;
        byte[] chunk = new byte[size];
        int i;
        for(i=begin;i<begin+size;i++)
            chunk[i-begin] = cache[i];

        for(int k=0;k<chunk.length;k++)
            appendBuffer(chunk[k]);
    }
    
    void appendBuffer(byte b) throws IOException
    {
        cache[currentPosition] = b;
        currentPosition++;
    }

    void shiftBuffer()
    {
        // The threshold is 8184, and one step adds at most 8 bytes, so currentPosition never goes
        // past 8191. For example, at 8190 the shift is 4094 and both positions become 4096, since
        // read only decodes when lastReaded equals currentPosition.
        if(currentPosition>=2*cBufferSize-8)
        {
            // Keeps the last 4096 bytes, so currentPosition becomes 4096 and a link of the largest
            // distance, 4095, still starts inside the cache.
            int shift = currentPosition-cBufferSize;
            System.arraycopy(cache, shift, tmpArr, 0, cBufferSize);
            System.arraycopy(tmpArr, 0, cache, 0, cBufferSize);

            currentPosition -= shift;
            lastReaded -= shift;
        }
    }
}
