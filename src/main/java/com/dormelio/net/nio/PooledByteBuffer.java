package com.dormelio.net.nio;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.nio.ByteBuffer;

/**
 * Class PooledByteBuffer
 * 
 * A wrapper of <code>ByteBuffer</code> with object pooling features. This object will prevent garbage collection/locking
 * operations associated with allocating and zeroing memory for a <code>ByteBuffer</code> object. It will also allocate <code>ByteBuffer</code>
 * as &quot;direct&quot; which means pre-pinned (no GC copy overhead).
 */

public class PooledByteBuffer extends PooledObject
{
    /** Default buffer size */
    
    private static final int BUFFER_SIZE = 2048; 
    
    /** The shared pool for this class. */
    
    private static ObjectPool pool = ObjectPool.getInstance(PooledByteBuffer.class);
    
    /** The buffer object. This buffer is reused. */
    
    private ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
    
    /**
     * Reset the buffer during object pool return.
     * 
     * @see com.dormelio.util.PooledObject#poCleanup()
     */
    
    public void poCleanup()
    {
        // clear() resets position and limit but does not zero the contents, so a new holder can
        // see old bytes beyond what it writes.
        buffer.clear();
    }
    
    /**
     * Return the contained buffer object.
     * 
     * @return the buffer
     */
    
    public ByteBuffer getBuffer()
    {
        // The same ByteBuffer is returned on every call for the life of this wrapper, including
        // after the wrapper is reused from the pool.
        return buffer;
    }
    
    /**
     * Return an instance, new or recycled.  The caller must <code>dispose</code> of the object returned.
     * 
     * @return an instance
     */
    
    public static PooledByteBuffer getInstance()
    {
        // Each instance holds 2048 direct bytes, allocated once when the instance is created, not
        // on each alloc.
        return (PooledByteBuffer) pool.alloc();
    }
}
