/*
 * Stand-in for the device's package service as app_process clients reach it (the older hidden
 * IPackageManager.movePackage): moves a package between internal storage and the SD card in the
 * device state DEVICE_DIR/packages ("name location system" a line, location 1 internal or 2
 * external), notes the move in DEVICE_DIR/events for the host's package manager, and answers the
 * observer with the platform's move codes.
 */
package com.lorsalix.stubs.device;

import android.content.pm.IPackageManager;
import android.content.pm.IPackageMoveObserver;
import android.os.RemoteException;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PackageService extends IPackageManager.Stub {
    static final int MOVE_SUCCEEDED = 1;
    static final int MOVE_FAILED_DOESNT_EXIST = -2;
    static final int MOVE_FAILED_SYSTEM_PACKAGE = -3;
    static final int MOVE_FAILED_INVALID_LOCATION = -5;
    static final int MOVE_FAILED_INTERNAL_ERROR = -6;
    static final int MOVE_INTERNAL = 1;
    static final int MOVE_EXTERNAL_MEDIA = 2;

    private final Path m_dir = Paths.get(System.getenv("DEVICE_DIR"));

    @Override
    public void movePackage(String packageName, IPackageMoveObserver observer, int flags) throws RemoteException {
        int result;
        try {
            result = move(packageName, flags);
        } catch (IOException e) {
            result = MOVE_FAILED_INTERNAL_ERROR;
        }
        log("movePackage " + packageName + " " + flags + ": " + result);
        observer.packageMoved(packageName, result);
    }

    private int move(String packageName, int flags) throws IOException {
        Path file = m_dir.resolve("packages");
        List<String> lines = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<String>();
        for (int i = 0; i < lines.size(); i++) {
            String[] w = lines.get(i).split(" ");
            if (!w[0].equals(packageName)) {
                continue;
            }
            if (w[2].equals("1")) {
                return MOVE_FAILED_SYSTEM_PACKAGE;
            }
            if ((flags & MOVE_INTERNAL) != 0 && (flags & MOVE_EXTERNAL_MEDIA) != 0) {
                return MOVE_FAILED_INVALID_LOCATION;
            }
            int location = (flags & MOVE_EXTERNAL_MEDIA) != 0 ? MOVE_EXTERNAL_MEDIA : MOVE_INTERNAL;
            if (Integer.parseInt(w[1]) == location) {
                return MOVE_FAILED_INVALID_LOCATION;
            }
            lines.set(i, packageName + " " + location + " " + w[2]);
            Files.write(file, lines, StandardCharsets.UTF_8);
            append("events", "moved " + packageName + " " + location);
            return MOVE_SUCCEEDED;
        }
        return MOVE_FAILED_DOESNT_EXIST;
    }

    private void log(String line) {
        try {
            append("log", line);
        } catch (IOException e) {
            // The log is only a note of what was done.
        }
    }

    private void append(String name, String line) throws IOException {
        try (FileWriter w = new FileWriter(m_dir.resolve(name).toFile(), true)) {
            w.write(line + "\n");
        }
    }
}
