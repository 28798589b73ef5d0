package com.lorsalix.backuphelper.Base.Common;

/**
 * Presents the VM as Android does (java.vm.name "Dalvik"), so that PlatformTools.getLibsPath keeps
 * the bare library names and the app's System.loadLibrary calls find lib*.so on
 * java.library.path (stubs/native/target/lib). Call it before PlatformTools loads, e.g. from
 * a test's @BeforeClass; -Djava.vm.name cannot do it, since the VM sets that property itself.
 */
public final class AndroidVm {

    private AndroidVm() {
    }

    public static void present() {
        System.setProperty("java.vm.name", "Dalvik");
    }
}
