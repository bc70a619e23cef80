/*
 * Sends OutputStream writes to one of three sinks, chosen by constructor and fixed in mode: a
 * Signature that is updated with the bytes, a FileOutputStream, or an e_2 buffer. Each write casts
 * target to the type its mode requires. The no-argument constructor leaves target null, so a
 * Signature must be assigned before the first write, or the cast throws.
 */
package app.io

import com.tom_roush.pdfbox.io.e_2
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.Signature
import java.security.SignatureException

class MultiTargetOutputStream : OutputStream {
    @JvmField
    val mode: Int // 0 - Signature mode; 1 - FileOutputStream mode; 2 - e_2 mode
    /**
     * Mutable only so that signature mode can receive its Signature after construction.
     */
    @JvmField
    var target: Any? = null

    // Signature mode; the signature is assigned to target by the caller
    constructor() {
        mode = 0
    }

    constructor(fileOutputStream: FileOutputStream) {
        mode = 1
        target = fileOutputStream
    }

    constructor(target: e_2) {
        mode = 2
        this.target = target
    }

    @Throws(IOException::class)
    override fun write(b: ByteArray, off: Int, len: Int) {
        when (mode) {
            0 -> try {
                (target as Signature).update(b, off, len)
            } catch (e: SignatureException) {
                // Wraps the SignatureException so that signing errors fit OutputStream's
                // IOException contract; only the message is carried over.
                throw IOException(e.message)
            }
            1 -> (target as FileOutputStream).write(b, off, len)
            else -> (target as e_2).write(b, off, len)
        }
    }

    @Throws(IOException::class)
    override fun write(b: ByteArray) {
        when (mode) {
            0 -> try {
                (target as Signature).update(b)
            } catch (e: SignatureException) {
                throw IOException(e.message)
            }
            1 -> (target as FileOutputStream).write(b)
            else -> (target as e_2).write(b, 0, b.size)
        }
    }

    @Throws(IOException::class)
    override fun write(b: Int) {
        when (mode) {
            0 -> try {
                (target as Signature).update(b.toByte())
            } catch (e: SignatureException) {
                throw IOException(e.message)
            }
            1 -> (target as FileOutputStream).write(b)
            else -> {
                val buffer = target as e_2
                buffer.h()
                buffer.j(true)
                // store the byte in the current page and advance the position
                val page = buffer.f
                val position = buffer.g
                val nextPosition = position + 1
                buffer.g = nextPosition
                page[position] = b.toByte()
                buffer.h = true
                // grow the recorded size if the write went past it
                val end = buffer.e + nextPosition
                if (end > buffer.c) {
                    buffer.c = end
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun flush() {
        when (mode) {
            // The other modes use OutputStream's default flush, which does nothing.
            1 -> (target as FileOutputStream).flush()
            else -> super.flush()
        }
    }

    @Throws(IOException::class)
    override fun close() {
        // The FileOutputStream is not closed here, so whoever opened it must close it.
        when (mode) {
            1 -> {}
            else -> super.close()
        }
    }
}
