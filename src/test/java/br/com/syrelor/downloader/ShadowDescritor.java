/*
 * Replaces Robolectric's detachFd for ParcelFileDescriptor. It reads the private fd number of the
 * wrapped FileDescriptor by reflection. It then sets that number to -1 through FileDescriptor's
 * private set method, so this object no longer refers to the descriptor. The caller gets the
 * number and from then on is the only holder of it.
 */
package br.com.syrelor.downloader;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Parte do aparelho: no SDK 35 o detachFd do Robolectric 4.18.1 chama
 * FileDescriptor.getOwnerId$, que a JVM não tem. Aqui ele faz o que o aparelho faz:
 * entrega o número do descritor e deixa de ser dono dele.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDescritor extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() throws Exception {
        FileDescriptor fd = getFileDescriptor();
        Field numero = FileDescriptor.class.getDeclaredField("fd");
        numero.setAccessible(true);
        int n = numero.getInt(fd);
        Method soltar = FileDescriptor.class.getDeclaredMethod("set", int.class);
        soltar.setAccessible(true);
        soltar.invoke(fd, -1);
        return n;
    }
}
