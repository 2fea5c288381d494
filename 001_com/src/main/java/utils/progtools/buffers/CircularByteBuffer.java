package utils.progtools.buffers;

/**
 * Fixed-capacity byte ring. All counters are guarded by LOCK. Reads and writes can each be made to
 * block or not when the buffer is empty or full.
 */
public class CircularByteBuffer {

	// m_elements[m_first] tells where to read from.
	// m_elements[m_last] tells where to write to.

	private byte [] m_elements;

	// size is needed to determine whether the buffer
	// is full or empty: in both cases, m_first == m_last,
	// unless we record the number of elements contained.

	private int m_size = 0;

	private int m_last = 0;
	private int m_first = 0;

	// we use a second LOCK object so that we can
	// call notifyAll() inside our synchronized methods
	// without this notification going to other synchronized methods
	// that are not on the same object.
	private Object LOCK = new Object();
	
	private boolean blockRead, blockWrite;
	
	// Requires the maximum number of elements.
	public CircularByteBuffer( int capacity, boolean blocking_reads, boolean blocking_writes )
	{

		m_elements = new byte[ capacity ];
		blockRead = blocking_reads;
		blockWrite = blocking_writes;
	}

	/**
	 * Blocks both readers and writers.
	 */
	public CircularByteBuffer( int capacity ) {
		this( capacity, true, true );
	}

	// Empty check
	public boolean isEmpty()
	{
		synchronized( LOCK )
		{
			return ( m_size == 0 );
		}
	}

	// Size check
	public int size()
	{
		synchronized( LOCK )
		{
			return m_size;
		}
	}

	// Insertion
	public void add( byte value )
	{
		synchronized( LOCK )
		{
			if ( blockWrite ) {
				// Bounded buffers wait here until the reader
				// takes another element.
				while( m_size == m_elements.length ) {
					try { LOCK.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
				}
			} else if ( m_size == m_elements.length ) {
				// Full without blocking: the oldest byte gives way to the new one.
				m_first = ( m_first + 1 ) % m_elements.length;
				m_size--;
			}
			
			m_elements[m_last] = value;

			// Wraps the write index. With capacity 4 and m_last 3, the next write goes to index 0.
			m_last = ( m_last + 1 ) % m_elements.length;
			m_size++;
			
			// Writers and readers wait on the same monitor, so all of them are woken and each
			// rechecks its own condition.
			LOCK.notifyAll();
		}
	}
	
	public byte get() {
	    byte result = -1;
		synchronized (LOCK) {
			if ( blockRead ) {
				// isEmpty() re-enters LOCK, which Java allows for the holding thread. The loop
				// rechecks after every wake-up.
				while (isEmpty()) {
					try { LOCK.wait(); } catch (InterruptedException e) { e.printStackTrace(); }
				}
			} else if ( m_size == 0 ) {
				return result;
			}
			
			result = m_elements[m_first];

			m_size--;
			m_first = ( m_first + 1 ) % m_elements.length;
			
			LOCK.notifyAll();
		}
		return result;
	}

	// Returns current bytes stored in array
	// Warning: This could conflate with operations like get()
	//          To avoid, do within the scope of a synchronized block on LOCK
	public byte[] getResult() {
	    // When empty, m_first == m_last and the copy length is 0. When full, m_first == m_last
	    // with m_size > 0, so the else branch copies both sections.
	    if (m_first < m_last || m_size == 0) { // One section (from the first to last)
	        byte [] result = new byte[m_size];
	        System.arraycopy(m_elements, m_first, result,  0, m_last-m_first);
	        return result;
	    } else {   // Two sections: from the first through the end of the internal array,
	        //                    and also from the beginning of the internal array to the last
	        byte [] result = new byte[m_size];
	        // Example: capacity 5, m_first 3, m_last 1, size 3. Indexes 3..4 are copied first,
	        // then index 0.
	        System.arraycopy(m_elements, m_first, result, 0, m_elements.length-m_first);           //First section
	        System.arraycopy(m_elements, 0, result, m_elements.length-m_first, m_last);     //Second section
	        return result;
	    }
	}
}
