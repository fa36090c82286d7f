/*
 * Paces writes to an underlying stream. HIGH speed passes every write straight through. Other
 * speeds split data into chunks of sizeChunk bytes, flushing after each full chunk, and LOW also
 * sleeps 50 ms after each one. The chunk counter carries over between write calls. Closing
 * flushes, waits one second unless HIGH, then closes the wrapped stream.
 */
package ru.drarilix.print.io

import java.io.OutputStream

class BluetoothOutputStream(val downStream: OutputStream, val sizeChunk: Int, val speed: Speed) : OutputStream() {
    enum class Speed {
        LOW, MIDDLE, HIGH
    }

    var bytesChunkWritten = 0

    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    override fun write(b: ByteArray) {
        write(b, 0, b.size)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        var off = off
        var len = len
        if (speed == Speed.HIGH) {
            downStream.write(b, off, len)
        } else {
            // Write in chunks, flushing after each full chunk; LOW speed also pauses between chunks
            while (len > 0) {
                // The counter counts bytes in the current partial chunk, even across calls. With
                // sizeChunk 4, after a 3-byte write a 5-byte write sends 1 byte (flush), then 4
                // bytes (flush), and leaves the counter at 0.
                val count: Int = Math.min(sizeChunk - bytesChunkWritten, len)
                downStream.write(b, off, count)
                bytesChunkWritten += count
                if (bytesChunkWritten >= sizeChunk) {
                    bytesChunkWritten = 0

                    downStream.flush()
                    if (speed == Speed.LOW)
                        Thread.sleep(50)
                }
                off += count
                len -= count
            }
        }
    }

    override fun flush() {
        downStream.flush()
    }

    override fun close() {
        downStream.flush()
        if (speed != Speed.HIGH) Thread.sleep(1000)
        downStream.close()
    }

}
