/*
 * Checks that a RenderableLambda that also implements Function2 prints its generic function type
 * with fully qualified type arguments. It also checks that it keeps the arity given to its
 * constructor.
 */
package app.lambda;

import static org.junit.Assert.assertEquals;

import kotlin.jvm.functions.Function2;

import org.junit.Test;

public class RenderableLambdaTest {

    static final class Repetir extends RenderableLambda implements Function2<String, Integer, Object> {
        Repetir() {
            super(2);
        }

        @Override
        public Object invoke(String s, Integer n) {
            return s.repeat(n);
        }
    }

    @Test
    public void mostraOTipoSemPrefixoEGuardaAAridade() {
        Repetir f = new Repetir();
        assertEquals("Function2<java.lang.String, java.lang.Integer, java.lang.Object>", f.toString());
        assertEquals(2, f.getArity());
    }
}
