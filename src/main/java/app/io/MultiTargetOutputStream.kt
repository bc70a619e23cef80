package app.io

import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.Signature
import java.security.SignatureException

/**
 * The constructor fixes mode, and every write is routed by it to a single target.
 */
class MultiTargetOutputStream : OutputStream {
    @JvmField
    val mode: Int // 0 - Signature mode; 1 - FileOutputStream mode (a third, pdfbox scratch-buffer mode is left out: that library is not in the build)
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

    @Throws(IOException::class)
    override fun write(b: ByteArray, off: Int, len: Int) {
        when (mode) {
            0 -> try {
                (target as Signature).update(b, off, len)
            } catch (e: SignatureException) {
                // This wraps the failure to fit OutputStream's IOException contract, keeping only
                // the message.
                throw IOException(e.message)
            }
            1 -> (target as FileOutputStream).write(b, off, len)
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
        }
    }

    @Throws(IOException::class)
    override fun flush() {
        when (mode) {
            // Only file mode forwards flush. The other modes use OutputStream's no-op flush.
            1 -> (target as FileOutputStream).flush()
            else -> super.flush()
        }
    }

    @Throws(IOException::class)
    override fun close() {
        when (mode) {
            // Close does nothing in file mode, so the FileOutputStream stays open for its owner to
            // close.
            1 -> {}
            else -> super.close()
        }
    }
}
