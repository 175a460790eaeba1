/*
 * Holds bytes in a circular array shared by a writer and a reader, using the two indexes readp and
 * writep. write appends a whole block or nothing. peek copies from readp without moving it, and
 * read and readValid call peek and then incReadPos, so bytes count as consumed only after a
 * successful copy. reset empties the buffer by putting both indexes back to 0.
 */
package aidc.uhf.pda.args_comm.pub_utils;

/**
 * Ring buffer over a fixed array. readp == writep is read as empty, so one slot stays unused and
 * at most capacity - 1 bytes are held; the two indexes stay in [0, capacity).
 */
public class CircleBuffer {
	String name;
	byte[] data;
	int readp, writep;
	
	public CircleBuffer(String name, int cap){
		this.name = name;
		data = new byte[cap];
		readp = 0;
		writep = 0;
	}
	
	public int getLenAvailable() {
		// When writep has wrapped behind readp, the held bytes run to the end of the array and on
		// from 0; with capacity 8, readp 6 and writep 2 this gives 8 - 4 = 4.
		return (writep >= readp) ? (writep - readp) : (data.length - (readp - writep));
	}
	
	public int getLenUnused() {
		// The minus one keeps writep from catching up to readp; with capacity 8, readp 6 and
		// writep 2 this gives 4 - 1 = 3 free bytes.
		return ((readp > writep) ? (readp - writep) : (data.length - (writep - readp))) - 1;
	}
	
	public void reset() {
		readp = 0;
		writep = 0;
	}
	
	public void incReadPos(int size) {
		readp = (readp + size) % data.length;
	}
	
	public int write(byte[] src, int offset, int len) {
		// The write is all-or-nothing: a block that does not fit returns 0 and stores none of its
		// bytes.
		if(len > getLenUnused())
			return 0;
		
		// A block that runs past the array end is split; with capacity 8, writep 6 and len 4, two
		// bytes go to slots 6–7, two go to slots 0–1, and writep becomes 2.
		if(len > (data.length - writep)) {
			int frontlen = data.length - writep;
			System.arraycopy(src, offset, data, writep, frontlen);
			System.arraycopy(src, offset + frontlen, data, 0, len - frontlen);
			writep = len - frontlen;
		}
		else {
			System.arraycopy(src, offset, data, writep, len);
			writep += len;
		}
		
		// An exact fill to the end leaves writep equal to the capacity, so it is wrapped to 0 to
		// keep it in range.
		if(writep == data.length)
			writep = 0;
		
		return len;
	}
	
	public int peek(byte[] dst, int offset, int len) {
		// Returns -1 when dst cannot hold len bytes at offset, and 0 when fewer than len bytes are
		// held; readp never moves here.
		if((dst == null) || (dst.length < offset + len))
			return -1;
		
		if(len > getLenAvailable())
			return 0;
		
		if(len > (data.length - readp)) {
			System.arraycopy(data, readp, dst, offset, data.length - readp);
			System.arraycopy(data, 0, dst, offset + (data.length - readp), len - (data.length - readp));
		}
		else {
			System.arraycopy(data, readp, dst, offset, len);
		}
		return len;
	}
	
	public int read(byte[] dst, int offset, int len) {
		int bytesReaded = peek(dst, offset, len);
		if(bytesReaded > 0) {
			incReadPos(len);
		}
		return bytesReaded;
	}
	
	/**
	 * Reads up to len bytes, as many as are currently available.
	 */
	public int readValid(byte[] dst, int offset, int len) {
		if((dst == null) || (dst.length < offset + len))
			return -1;
		
		int validLen = getLenAvailable();
		if(validLen == 0) {
			return 0;
		}
		
		validLen = (validLen > len) ? len : validLen;
		// validLen is already clamped to both the held count and len, so this peek cannot return 0
		// for lack of data.
		int bytesReaded = peek(dst, offset, validLen);
		if(bytesReaded > 0) {
			incReadPos(validLen);
		}
		return bytesReaded;
	}
}
