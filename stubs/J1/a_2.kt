// Stand-in, under the short name that SmsOtpModule uses, for the Expo host's trace helper: it
// hands on to android.os.Trace.
package J1

import android.os.Trace

object a_2 {
    fun c(sectionName: String) = Trace.beginSection(sectionName)

    fun f() = Trace.endSection()
}
