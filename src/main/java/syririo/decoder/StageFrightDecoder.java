/*
 * Wraps a native decoder from the stagefrightdecoder library. The constructor gets a native handle
 * for the given width and height, DecodeOneFrame passes input and output buffer regions to it, and
 * Cleanup releases it. Calls must come in that order.
 */
package syririo.decoder;

public class StageFrightDecoder 
{
    public class DecodeInfo
    {
        public int mSize;
        public int mWidth;
        public int mHeight;
    };
    
    /**
     * Native handle; 0 means none is held.
     */
    private long mDecoderContext = 0;
    private DecodeInfo mInfo = null;

    public StageFrightDecoder(int width, int height)
    {
    	try
    	{
    		mDecoderContext = Initialize(width, height);
            mInfo = new DecodeInfo();
    	}
    	catch(Exception e)
    	{
    		// If Initialize throws an Exception, mInfo stays null, as it also is after Cleanup;
    		// DecodeOneFrame then throws NullPointerException.
    		e.printStackTrace();
    	}
    }
    
    public void Cleanup()
    {
        if(0 != mDecoderContext)
        {
            Destroy(mDecoderContext);
            // Zeroed so that a second Cleanup does not destroy the handle again.
            mDecoderContext = 0;
        }
        
        mInfo = null;
    }

    public DecodeInfo DecodeOneFrame(boolean isKeyFrame, byte[] in, int srcPos, int srcLength, byte[] out, int outPos, int outLength)
    {
        // The same DecodeInfo is reset and returned on every call, so copy its fields before
        // decoding the next frame.
        mInfo.mSize = 0;
        mInfo.mWidth = 0;
        mInfo.mHeight = 0;
        
        DecodeFrame(mDecoderContext, isKeyFrame, in, srcPos, srcLength, out, outPos, outLength, mInfo);
        
        return mInfo;
    }
    
    static
    {
        System.loadLibrary("stagefrightdecoder");
    }
    
    private native long Initialize(int width, int height); 
    private native void Destroy(long handle); 
    private native int DecodeFrame(long handle, boolean isKeyFrame, byte[] in, int srcPos, int srcLength, byte[] out, int outPos, int outLength, DecodeInfo info);
    private native int getWidth();
}
