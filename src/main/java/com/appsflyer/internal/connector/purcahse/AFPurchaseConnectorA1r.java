/*
 * Reads an underlying stream in fixed-size blocks and returns each block XORed with bytes taken
 * from two state arrays, which advance once per block. The arrays are built from the seeds by
 * AFPurchaseConnectorA1l.InAppPurchaseEvent. fillBlock reads one byte ahead so it can tell when a
 * block is the last one. In that last block, the final byte gives how many trailing bytes to drop.
 * read, skip and available all go through fillBlock and share the position/limit cursor.
 */
package com.appsflyer.internal.connector.purcahse;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AFPurchaseConnectorA1r extends FilterInputStream
{
	private final int blockSize;
	private byte[] block;
	private long[] stateA;
	private long[] stateB;
	private short stateIndex;
	private int nextByte = Integer.MAX_VALUE;
	private int position;
	private int limit;

	public AFPurchaseConnectorA1r(InputStream inputStream, int seedValueA1, int seedValueB1, short blockSize, int seedValueA2, int seedValueB2) throws IOException {
		super(inputStream);
		// The block size is clamped to 4..8, so 2 becomes 4 and 12 becomes 8; at most 8 keeps the
		// shift at advanceState within the 64-bit state value.
		this.blockSize = Math.min(Math.max(blockSize, 4), 8);
		block = new byte[this.blockSize];
		// Setting the cursor to the end of an empty block makes the first read load a block.
		position = this.blockSize;
		limit = this.blockSize;
		stateA = AFPurchaseConnectorA1l.InAppPurchaseEvent(seedValueA1 ^ seedValueB2, this.blockSize ^ seedValueB2);
		stateB = AFPurchaseConnectorA1l.InAppPurchaseEvent(seedValueB1 ^ seedValueB2, seedValueA2 ^ seedValueB2);
	}

	@Override
	public final int read() throws IOException {
		fillBlock();
		if (position >= limit) {
			return -1;
		}
		return block[position++] & 0xFF;
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException {
		final int end = length + offset;
		for (int i = offset; i < end; i++) {
			fillBlock();
			if (position >= limit) {
				// length - (end - i) equals i - offset, the number of bytes copied before the
				// input ran out.
				return i == offset ? -1 : length - (end - i);
			}
			buffer[i] = block[position++];
		}
		return length;
	}

	@Override
	public final long skip(long length) throws IOException {
		long skipped = 0;
		for (; skipped < length; skipped++) {
			if (read() == -1) {
				return skipped;
			}
		}
		return skipped;
	}

	@Override
	public final int available() throws IOException {
		fillBlock();
		return (limit - position);
	}

	@Override
	public final boolean markSupported() {
		return false;
	}

	private void advanceState() {
		final long tmpStateA = (stateA[stateIndex % 4] * 2147483085L + stateB[(stateIndex + 2) % 4]) % 2147483647L;
		stateB[(stateIndex + 3) % 4] = (stateA[(stateIndex + 3) % 4] * 2147483085L + stateB[(stateIndex + 2) % 4]) / 2147483647L;
		stateA[(stateIndex + 3) % 4] = tmpStateA;
		for (int i = 0; i < blockSize; i++) {
			// Byte i of the block is XORed with byte i of the current state value, lowest byte
			// first.
			block[i] = (byte)((block[i]) ^ (stateA[stateIndex] >> (i << 3)) & 0xFF);
		}
		stateIndex = (short) ((stateIndex + 1) % 4);
	}

	private int fillBlock() throws IOException {
		// Integer.MAX_VALUE marks that nothing has been read ahead yet, since in.read only returns
		// -1..255.
		if (nextByte == Integer.MAX_VALUE) {
			nextByte = in.read();
		}
		// A new block is loaded only once the current block is fully consumed.
		if (position == blockSize) {
			block[0] = (byte)nextByte;
			if (nextByte >= 0) {
				int readBytesSize = 1;
				int bytesSize;
				do {
					bytesSize = in.read(block, readBytesSize, blockSize - readBytesSize);
					if (bytesSize <= 0) {
						break;
					}
				} while ((readBytesSize += bytesSize) < blockSize);
				// A block cut short by the end of input is rejected rather than returned partly.
				if (readBytesSize < blockSize) {
					throw new IllegalStateException("unexpected block size");
				}
				advanceState();
				nextByte = in.read();
				position = 0;
				// With no byte after this block, its last byte is a pad count: blockSize 8 with
				// last byte 3 gives limit 5, so only 5 bytes are returned.
				limit = nextByte < 0 ? blockSize - (block[blockSize - 1] & 0xFF) : blockSize;
			} else {
				// Reached when the input ends exactly where a new block should begin.
				throw new IllegalStateException("unexpected block size");
			}
		}
        return limit;
	}
}
