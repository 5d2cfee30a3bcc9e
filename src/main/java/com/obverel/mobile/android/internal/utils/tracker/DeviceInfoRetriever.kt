/*
 * Collects device, OS, app and hardware details into one DeviceInfoModel, built once on the first
 * read of deviceInfoModel. A base model filled from Build, Locale and the context's extension
 * helpers is passed through a chain of private enrich steps, each returning a copy with more
 * fields set. Lookups are wrapped in runCatching, so a failing source leaves its fields null or
 * returns the model unchanged instead of aborting the whole build.
 */
package com.obverel.mobile.android.internal.utils.tracker

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import com.obverel.mobile.android.internal.extensions.getDeviceCategory
import com.obverel.mobile.android.internal.extensions.getDevicePlatform
import com.obverel.mobile.android.internal.extensions.getOSFullName
import com.obverel.mobile.android.internal.extensions.getOSVersion
import com.obverel.mobile.android.internal.model.DeviceInfoModel
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * A class to retrieve all the information about the device.
 */
internal class DeviceInfoRetriever(private val context: Context) {

    /**
     * Computed on first read and then cached; Kotlin's default lazy is synchronized, so concurrent
     * first reads compute it once.
     */
    val deviceInfoModel: DeviceInfoModel by lazy { createDeviceInfoModel() }

    private fun createDeviceInfoModel(): DeviceInfoModel {
        // model holds Build.BRAND and hardwareModel holds Build.MODEL; locale joins language and
        // country with an underscore, e.g. en_US.
        return DeviceInfoModel(
            appPackageName = context.packageName,
            model = Build.BRAND,
            hardwareModel = Build.MODEL,
            locale = "${Locale.getDefault().language}_${Locale.getDefault().country}",
            systemVersion = context.getOSVersion(),
            systemFullName = context.getOSFullName(),
            systemFullVersion = "${context.getOSFullName()} (Build ${Build.VERSION.INCREMENTAL})",
            deviceCategory = context.getDeviceCategory(),
            platform = context.getDevicePlatform(),
        ).enrichKernelVersion()
            .enrichTimeZone()
            .enrichOperator()
            .enrichBatteryLvl()
            .enrichDeviceSize()
            .enrichCpuCores()
            .enrichNetworkInfo()
            .enrichAppBuildVersion()
            .enrichWithStorageInfo()
    }

    private fun DeviceInfoModel.enrichKernelVersion(): DeviceInfoModel {
        return this.copy(kernel = runCatching {
            val process = Runtime.getRuntime().exec("uname -a")
            // waitFor blocks until uname exits; on a non-zero exit the first line of stderr is
            // read instead, so kernel may hold an error message.
            val bufferedReader = if (process.waitFor() == 0) {
                BufferedReader(InputStreamReader(process.inputStream), 1024)
            } else {
                BufferedReader(InputStreamReader(process.errorStream), 1024)
            }
            // Only the first output line is kept; any exception from exec or reading sets kernel
            // to null.
            return@runCatching bufferedReader.use { it.readLine() }
        }.getOrNull())
    }

    private fun DeviceInfoModel.enrichTimeZone(): DeviceInfoModel {
        return this.copy(
            timeZone = runCatching {
                val instance = TimeZone.getDefault()
                // Daylight state is checked for the current moment so the short name fits the
                // season, e.g. "PST (America/Los_Angeles)".
                return@runCatching instance.getDisplayName(instance.inDaylightTime(Date()), TimeZone.SHORT) + " (${instance.id})"
            }.getOrNull()
        )
    }

    private fun DeviceInfoModel.enrichOperator(): DeviceInfoModel {
        return copy(phoneCarriers = runCatching {
            // A failed service lookup or cast yields null instead of an exception.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.networkOperatorName
        }.getOrNull())
    }

    private fun DeviceInfoModel.enrichBatteryLvl(): DeviceInfoModel {
        return copy(batteryLevel = runCatching {
            // A null receiver on the sticky battery broadcast returns its last intent without
            // subscribing; level is then divided by scale as a float, e.g. 45/100 gives 0.45.
            val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
                context.registerReceiver(null, ifilter)
            }

            (batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1) /
                    (batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                        ?: -1).toFloat()
        }.getOrNull())
    }

    private fun DeviceInfoModel.enrichDeviceSize(): DeviceInfoModel {
        // Any failure here returns the model unchanged, leaving width, height and density unset.
        val displayMetrics =
            runCatching {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val displayMetrics = DisplayMetrics()
                // If defaultDisplay is null the metrics keep their zero defaults and are still
                // copied.
                wm.defaultDisplay?.getMetrics(displayMetrics)
                displayMetrics
            }.getOrNull() ?: return this

        return this.copy(
            screenWidthPx = displayMetrics.widthPixels,
            screenHeightPx = displayMetrics.heightPixels,
            density = displayMetrics.density
        )
    }

    private fun DeviceInfoModel.enrichCpuCores(): DeviceInfoModel {
        return this.copy(
            cores =
                runCatching {
                    val dir = File("/sys/devices/system/cpu/")
                    // Counts entries named cpu followed by digits, e.g. cpu0 to cpu7 gives 8;
                    // entries such as cpufreq do not match.
                    val files = dir
                        .listFiles { _, s -> Pattern.matches("cpu[0-9]+", s) }
                    // listFiles returns null when the directory cannot be read, so cores becomes
                    // null.
                    return@runCatching files?.size
                }.getOrNull()
        )
    }

    private fun DeviceInfoModel.enrichAppBuildVersion(): DeviceInfoModel {
        // Flag 0 requests no extra package data; a lookup failure returns the model unchanged.
        val packageInfo = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull() ?: return this
        return this.copy(
            appShortVersion = packageInfo.versionName,
            appBuildVersion = packageInfo.versionCode.toLong()
        )
    }

    private fun DeviceInfoModel.enrichNetworkInfo(): DeviceInfoModel {
        return this
    }

    /**
     * Add info about available/total storage.
     */
    private fun DeviceInfoModel.enrichWithStorageInfo(): DeviceInfoModel {
        val storageInfo = runCatching {
            val stat = StatFs(Environment.getExternalStorageDirectory().path)
            // Widening to Long before multiplying avoids Int overflow, e.g. 1,000,000 blocks of
            // 4,096 bytes is 4,096,000,000, past the Int limit of 2,147,483,647.
            val bytesTotal = stat.blockCount.toLong() * stat.blockSize.toLong()
            val bytesAvailable = stat.availableBlocks.toLong() * stat.blockSize.toLong()
            return@runCatching Pair(bytesTotal, bytesAvailable)
        }.getOrNull()

        // When StatFs fails, both storage fields stay as they were.
        return storageInfo?.let {
            copy(storageTotal = storageInfo.first, storageFree = storageInfo.second)
        } ?: this
    }
}
