/*
 * Checks under Robolectric that every field of every nested class of R holds an id whose packaged
 * resource has that class's simple name as its type and the field's name as its entry, once dots
 * in the entry become underscores.
 */
package br.com.syrelor.downloader;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecursosTest {

    @Test
    public void cadaIdDoRVoltaDosRecursosEmpacotados() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> tipo : R.class.getDeclaredClasses()) {
            for (Field f : tipo.getDeclaredFields()) {
                // The fields are static, so null serves as the receiver.
                int id = f.getInt(null);
                assertEquals(tipo.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(f.getName(), res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
