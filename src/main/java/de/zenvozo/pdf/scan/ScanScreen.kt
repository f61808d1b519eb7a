package de.zenvozo.pdf.scan

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import de.zenvozo.pdf.ui.rememberToast

/** The scanner: camera, crop and review stages over one [ScanViewModel] session. */
@Composable
fun ScanScreen(onBack: () -> Unit, onResult: (Uri) -> Unit) {
    val vm: ScanViewModel = viewModel()
    val toast = rememberToast()
    // Failures of the view model's jobs land in message; each is shown once.
    vm.message?.let { msg ->
        LaunchedEffect(msg) {
            toast(msg)
            vm.message = null
        }
    }
    when (val m = vm.mode) {
        is ScanMode.Camera -> CameraStage(vm, m.replaceIndex, onBack)
        is ScanMode.Crop -> CropStage(vm, m)
        ScanMode.Review -> ReviewStage(vm, onBack, onResult)
    }
}
