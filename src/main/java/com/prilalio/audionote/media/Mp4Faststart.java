/*
 * Checks and repairs the top-level box layout of an MP4 byte region, either a whole file or a
 * segment given by offset and length. processRegion walks the box headers and needs an mdat box.
 * With fixFile it rewrites a zero or overlong mdat size to the region's remainder and uses
 * patchAtomSizes to size a zero-sized moov and its children. If no moov exists, it appends one
 * built from a fixed header plus moovTemplate, filling in duration and count fields derived from
 * the mdat size. It returns false when a needed box is missing and fixing is off or fails.
 */
package com.prilalio.audionote.media;

import com.prilalio.util.AudioEntry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class Mp4Faststart {
    static final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    /**
     * These are matched as substrings with indexOf. patchAtomSizes stops at one of these types or
     * sizes a box up to it.
     */
    private static String containerAtoms =
            "stsd,stsz,stsc,stco,stts,ctts,cslg,stss,stps,stsh" +
            ",sgpd,sbgp,sdtp";

    /**
     * toHexString prints the int's 32 bits as unsigned hex, so the result lies in 0..2^32-1; for
     * example, -1 becomes 4294967295.
     */
    public static long toUnsignedLong(int x) {
        //top 4 bytes are zero
        String t = Integer.toHexString(x);
        return Long.parseLong(t, 16);
    }

    private static void copyInto(byte[] rec, byte[] tbl, int pos) {
        for (int i = 0; i < rec.length; ++i)
            tbl[pos + i] = rec[i];
    }

    public static boolean processSegment(AudioEntry segment, boolean fixFile) throws IOException {
        return processRegion(new File(segment.path), fixFile, segment.offset, segment.length);
    }
    public static boolean processFile(File src, boolean fixFile) throws IOException {
        return processRegion(src, fixFile, 0, src.length());
    }

    private static boolean processRegion(File src, boolean fixFile, long rOff, long rLen) throws IOException {
    	final int maxBlockSize = 8;
        RandomAccessFile raSrc = new RandomAccessFile(src, "rw");
        FileChannel fcOut = raSrc.getChannel();
        fcOut.position(rOff);
        try {
	        long mdatDataOffset = 0;
	        long realMdatSize = 0;        
	        boolean isMdat = false, isMoov = false;
	        ByteBuffer bb = ByteBuffer.allocate(maxBlockSize).order(byteOrder);
	        double trackDur = 0;
	
	        // Reads the first box's size and jumps straight past it; that box's type is never
	        // checked.
	        int bytesRead = fcOut.read(bb);
	        ((Buffer) bb).position(0);
	        long atomSz = toUnsignedLong(bb.asIntBuffer().get());
            fcOut.position(rOff + atomSz);
	        // Each pass reads an 8-byte header: a big-endian size followed by a 4-character type.
	        while (bytesRead > 0 && (rLen - (fcOut.position() - rOff)) > 0) {
	            ((Buffer) bb).rewind();
	            bytesRead = fcOut.read(bb);
	            if (bytesRead <= 0) break;
	            ((Buffer) bb).position(0);
	            bb.order(byteOrder);
	            atomSz = toUnsignedLong(bb.asIntBuffer().get());
	            ((Buffer) bb).position(4);	         
	            String atomType = new String(bb.array()).substring(4);
	            // Steps back to the box start so that a size rewrite lands on the size field and
	            // the skip below is measured from the box start.
	            fcOut.position(fcOut.position() - maxBlockSize);
	
	            if (atomType.equals("mdat")) {
	                isMdat = true;       
	                // This is the absolute file position of the mdat payload, past its 8-byte
	                // header, even when the region is a segment.
	                mdatDataOffset = fcOut.position() + 8;
	                long remaining = rLen - (fcOut.position() - rOff);
	                if (atomSz > remaining || atomSz == 0) { //broken or empty - use length
	                    atomSz = remaining;
	                    if (fixFile) {
		                    // Only the low 4 bytes of the long are written, into the 32-bit size
		                    // field; stepping back 4 returns to the box start.
		                    ByteBuffer sizeBuffer = ByteBuffer.allocate(maxBlockSize).order(byteOrder);
		                    sizeBuffer.putLong(atomSz);
		                    ((Buffer) sizeBuffer).position(4);
		        			fcOut.write(sizeBuffer);
		        			fcOut.position(fcOut.position() - 4);
	                    }
	                }
	                // duration in seconds at 1600 bytes per second
	                trackDur = (atomSz - 8) / 1600.0;
	                // For example, 16008 remaining bytes give a trackDur of 10.0 and a
	                // realMdatSize of 16000.
	                realMdatSize = atomSz - maxBlockSize;
	            }
	            else if (atomType.equals("moov")) {
	                isMoov = true;
	                if (atomSz == 0) {
	                	if (!fixFile || !patchAtomSizes(fcOut, rOff, rLen)) return false;
	                	// patchAtomSizes moves the channel, but this size is measured from
	                	// wherever it stopped, so the skip below lands exactly at the region end
	                	// and the scan ends.
	                	atomSz = rLen - (fcOut.position() - rOff);
	                }
	            }
	
	            // A zero size would never advance the channel, so the scan gives up rather than
	            // loop.
	            if (atomSz == 0) return false;
	            fcOut.position(fcOut.position() + atomSz);
            }
            if (!isMdat) return false;
            if (!isMoov) {
            	if (!fixFile) return false;
            	// no moov atom: append a moov/mvhd header followed by the trak template
	            byte[] moovAtom = new byte[116];
	            byte[] mdatRef;
	            ByteBuffer intBuffer = ByteBuffer.allocate(4).order(byteOrder);
	            
	            // The moov size covers this 116-byte header plus the whole template.
	            copyInto(intBuffer.putInt(moovTemplate.length + moovAtom.length).array(), moovAtom, 0);
	            copyInto("moov".getBytes(), moovAtom, 4);
	            // 'l' is 108, which is 116 minus the 8-byte moov header. It becomes the low byte
	            // of the size of the box starting at offset 8.
	            moovAtom[11] = 'l';
	            copyInto("mvhd".getBytes(), moovAtom, 12);
	            byte[] mvhdBase = new byte[] {(byte) 0xCC,(byte) 0xC0,(byte) 0xA1,(byte) 0x16,
                                              (byte) 0xCC,(byte) 0xC0,(byte) 0xA1,(byte) 0x16,0,0,3,(byte) 0xE8,0,0,0,0,
                                              0,1,0,0,1};
	            copyInto(mvhdBase, moovAtom, 20);	            
	            moovAtom[53] = 1;
	            moovAtom[69] = 1;
	            moovAtom[84] = 64;
	            moovAtom[115] = 2;
	            ((Buffer) intBuffer).rewind();
	            // Offset 32 gets trackDur in milliseconds, so 10.0 s gives 10000.
	            copyInto(intBuffer.putInt((int)(trackDur * 1000)).array(), moovAtom, 32);
	            
	            ((Buffer) intBuffer).rewind();
	            // moovTemplate is a shared static array patched in place, and every call rewrites
	            // the same offsets before writing it. Offset 36 gets milliseconds and offset 132
	            // gets trackDur*8000, for example 80000.
	            copyInto(intBuffer.putInt((int)(trackDur * 1000)).array(), moovTemplate, 36);
	            ((Buffer) intBuffer).rewind();
	            copyInto(intBuffer.putInt((int)(trackDur * 8000)).array(), moovTemplate, 132);
	            ((Buffer) intBuffer).rewind();
	            copyInto(intBuffer.putInt(moovTemplate.length).array(), moovTemplate, 0);
	            ((Buffer) intBuffer).rewind();
	            // Each of these stores the template length minus the offset, which is the size of
	            // a box running from that offset to the template's end.
	            copyInto(intBuffer.putInt(moovTemplate.length - 100).array(), moovTemplate, 100);
	            ((Buffer) intBuffer).rewind();
	            copyInto(intBuffer.putInt(moovTemplate.length - 184).array(), moovTemplate, 184);
	            ((Buffer) intBuffer).rewind();
	            copyInto(intBuffer.putInt(moovTemplate.length - 244).array(), moovTemplate, 244);
	            ((Buffer) intBuffer).rewind();
	
	            // The tail gets 32 at len-56, realMdatSize/32 at len-52 and len-28, and one less
	            // at len-76; 16000 payload bytes give 500 and 499.
	            mdatRef = intBuffer.putInt(32).array();
	            copyInto(mdatRef, moovTemplate, moovTemplate.length - 56);
	
	            ((Buffer) intBuffer).rewind();
	            copyInto(intBuffer.putInt((int)(realMdatSize / 32)).array(), moovTemplate, moovTemplate.length - 52);
	            ((Buffer) intBuffer).rewind();
	            copyInto(intBuffer.putInt((int)(realMdatSize / 32)).array(), moovTemplate, moovTemplate.length - 28);
	            ((Buffer) intBuffer).rewind();
	            copyInto(intBuffer.putInt((int)((realMdatSize / 32) - 1)).array(), moovTemplate, moovTemplate.length - 76);
	            ((Buffer) intBuffer).rewind();
	            copyInto(intBuffer.putInt((int)mdatDataOffset).array(), moovTemplate, moovTemplate.length - 4);//mdat target
	           
	            // Both parts are written where the scan stopped, normally at the region's end.
	            fcOut.write(ByteBuffer.wrap(moovAtom));
	            fcOut.write(ByteBuffer.wrap(moovTemplate));
            }
            return true;
        } finally {
        	fcOut.close();
	    }
    }

	/**
	 * Starts at the zero-sized moov header. A zero-sized box whose type is not in containerAtoms
	 * gets the region's remainder as its size, and the walk steps into it. Nonzero boxes are
	 * skipped, and a zero-sized listed box stops the walk at its start. Any exception returns
	 * false.
	 */
	private static boolean patchAtomSizes(FileChannel fcChannel, long rOff, long rLen) {
    	try {
            final int maxBlockSize = 8;
	    	ByteBuffer bb = ByteBuffer.allocate(maxBlockSize).order(byteOrder);
	        int bytesRead = 1;
	        while (bytesRead > 0 && (rLen - (fcChannel.position() - rOff)) > 0) {
	            ((Buffer) bb).rewind();
	            bytesRead = fcChannel.read(bb);
	            if (bytesRead <= 0) break;
	            ((Buffer) bb).position(0);
	            bb.order(byteOrder);
	        	long atomSz = toUnsignedLong(bb.asIntBuffer().get());
	            ((Buffer) bb).position(4);	         
	            String atomType = new String(bb.array()).substring(4);
	            fcChannel.position(fcChannel.position() - maxBlockSize );
	            if (atomSz == 0) {
	            	if (containerAtoms.indexOf(atomType) >= 0) break; // zero-sized sample table atom: stop here
	                ByteBuffer sizeBuffer = ByteBuffer.allocate(maxBlockSize).order(byteOrder);
	                sizeBuffer.putLong(rLen - (fcChannel.position() - rOff));
	                ((Buffer) sizeBuffer).position(4);
	    			fcChannel.write(sizeBuffer);
	    			// The 4-byte write has already moved to offset 4; 4 more skips the header into
	    			// the box's children.
	    			fcChannel.position(fcChannel.position() + 4);
	            }
	            else
	                fcChannel.position(fcChannel.position() + atomSz);
	        }
	        
	        // size the current atom up to the first sample table atom found in the rest of the region
	        long p = fcChannel.position();
	        // Reads everything from after the stopped box's 8-byte header to the region's end as
	        // text.
	        fcChannel.position(maxBlockSize + p);
            ByteBuffer sizeBuffer = ByteBuffer.allocate((int)(rLen - (fcChannel.position() - rOff))).order(byteOrder);
            bytesRead = fcChannel.read(sizeBuffer);
            String data = new String(sizeBuffer.array());
            int len = data.length();
            for (int no = 4; no < len - 4; ++no) {
            	String atomType = data.substring(no, no + 4);
            	if (containerAtoms.indexOf(atomType) >= 0) {
                    fcChannel.position(p);
                    ByteBuffer bb3 = ByteBuffer.allocate(maxBlockSize).order(byteOrder);
                    // A listed type at index no sits at p+8+no, so its header begins at p+8+no-4
                    // and that distance becomes the size; for example, no = 20 gives 24.
                    bb3.putLong(maxBlockSize + no  - 4);
                    ((Buffer) bb3).position(4);
        			fcChannel.write(bb3);
        			break;
    	        }
            }
	        return true;
    	}
    	catch (Exception ex) {
    	}
        return false;
    }
 
    // trak atom template written after the generated moov/mvhd header
    static byte[] moovTemplate;
    static {
        // processRegion finds several fields by their distance from this array's end, so changing
        // its length moves where they are written.
        moovTemplate = new byte[] { 0, 0, 1, (byte) 165, 116, 114, 97, 107,
            0, 0, 0, 92, 116, 107, 104, 100,
            0, 0, 0, 7, 80, 58, (byte) 134, 75,
            80, 58, (byte) 134, 75, 0, 0, 0, 1,
            0, 0, 0, 0, 0, 0, 26, 124,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 1, 0, 0, 0,
            0, 1, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 1, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            64, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 1, 65,
            109, 100, 105, 97, 0, 0, 0, 32,
            109, 100, 104, 100, 0, 0, 0, 0,
            80, 58, (byte) 134, 75, 80, 58, (byte) 134, 75,
            0, 0, 31, 64, 0, 0, (byte) 211, (byte) 224,
            0, 0, 0, 0, 0, 0, 0, 44,
            104, 100, 108, 114, 0, 0, 0, 0,
            0, 0, 0, 0, 115, 111, 117, 110,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 83, 111, 117, 110,
            100, 72, 97, 110, 100, 108, 101, 0,
            0, 0, 0, (byte) 237, 109, 105, 110, 102,
            0, 0, 0, 16, 115, 109, 104, 100,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 36, 100, 105, 110, 102,
            0, 0, 0, 28, 100, 114, 101, 102,
            0, 0, 0, 0, 0, 0, 0, 1,
            0, 0, 0, 12, 117, 114, 108, 32,
            0, 0, 0, 1, 0, 0, 0, 77,
            115, 116, 98, 108, 0, 0, 0, 69,
            115, 116, 115, 100, 0, 0, 0, 0,
            0, 0, 0, 1, 0, 0, 0, 53,
            115, 97, 109, 114, 0, 0, 0, 0,
            0, 0, 0, 1, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 1, 0, 16,
            0, 0, 0, 0, 31, 64, 0, 0,
            0, 0, 0, 17, 100, 97, 109, 114,
            0x20, 0x20, 0x20, 0, 0, (byte) 131, (byte) 255, 0,
            1, 0, 0, 0, 32, 115, 116, 116,
            115, 0, 0, 0, 0, 0, 0, 0,
            2, 0, 0, 0, 1, 0, 0, 0,
            (byte) 160, 0, 0, 1, 82, 0, 0, 0,
            (byte) 160, 0, 0, 0, 20, 115, 116, 115,
            122, 0, 0, 0, 0, 0, 0, 0,
            16, 0, 0, 1, 83, 0, 0, 0,
            28, 115, 116, 115, 99, 0, 0, 0,
            0, 0, 0, 0, 1, 0, 0, 0,
            1, 0, 0, 1, 83, 0, 0, 0,
            1, 0, 0, 0, 20, 115, 116, 99,
            111, 0, 0, 0, 0, 0, 0, 0,
            1, 0, 0, 12, 32
        };       
    }

}
