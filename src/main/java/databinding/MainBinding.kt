/*
 * Looks up each view of the main layout once, when the binding is built, and exposes it as a
 * read-only property that Java reads through getters such as getTvAppVer. Because the properties
 * have non-null types, a layout missing one of these ids fails at once with an exception rather
 * than later.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.valmedex.otaapk.R

/** View binding for res/layout/main.xml. */
class MainBinding private constructor(val root: View) {
    val tvAppVer: TextView = root.findViewById(R.id.tv_app_ver)
    val tvCurrentVersion: TextView = root.findViewById(R.id.tv_current_version)
    val tvModelName: TextView = root.findViewById(R.id.tv_model_name)
    val tvChipType: TextView = root.findViewById(R.id.tv_chip_type)
    val tvMac: TextView = root.findViewById(R.id.tv_mac)
    val tvLatestVersion: TextView = root.findViewById(R.id.tv_latest_version)
    val tvUpdateInfo: TextView = root.findViewById(R.id.tv_update_info)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val btnCheckUpdate: Button = root.findViewById(R.id.btn_check_update)
    val btnDownloadUpdate: Button = root.findViewById(R.id.btn_download_update)

    companion object {
        fun inflate(inflater: LayoutInflater) = MainBinding(inflater.inflate(R.layout.main, null, false))
    }
}
