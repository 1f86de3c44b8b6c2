package com.game.plugin;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's rename(2), which Robolectric leaves as a no-op: replaces newPath in one step, as a
 * device does.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxRename extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
