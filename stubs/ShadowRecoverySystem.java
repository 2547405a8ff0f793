/*
 * Stand-in for the device's recovery, which has no service under Robolectric: it records each
 * OS package handed to RecoverySystem.installPackage (registered in robolectric.properties).
 */
import android.content.Context;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    public static final List<File> installed = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void installPackage(Context context, File packageFile) {
        installed.add(packageFile);
    }
}
