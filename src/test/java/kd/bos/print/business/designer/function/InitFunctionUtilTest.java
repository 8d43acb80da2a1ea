/*
 * Checks that InitFunctionUtil.getFun returns the designer's function catalogue in four categories
 * (Text, Date, Math, System) with zh_CN names and titles by default, and that it caches one list
 * per request language: calls in the same language return the identical list, while switching the
 * request context to en_US gives a different list of the same size.
 */
package kd.bos.print.business.designer.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

import org.junit.jupiter.api.Test;

class InitFunctionUtilTest {

    @Test
    void functionsByCategoryCachedPerLanguage() {
        List<FunctionBuilder> functions = InitFunctionUtil.getFun();
        assertEquals(List.of("TextFunction", "DateFunction", "MathFunction", "SystemFunction"),
                functions.stream().map(FunctionBuilder::getKey).collect(Collectors.toList()));
        assertEquals("文本函数", functions.get(0).getName());
        FunctionItem left = functions.get(0).getItems().get(0);
        assertEquals("Left", left.getKey());
        assertEquals("left", left.getName());
        assertEquals("left(文本, 长度)", left.getTitle());
        assertFalse(left.getText().isEmpty());
        // Identity rather than equality: a second call in the same language must hand back the
        // cached list, not rebuild it.
        assertSame(functions, InitFunctionUtil.getFun());

        // The language is restored in the finally block so a failed assertion cannot leave the
        // request context set to English for whatever runs next.
        RequestContext.get().setLang(Lang.en_US);
        try {
            List<FunctionBuilder> english = InitFunctionUtil.getFun();
            assertNotSame(functions, english);
            assertEquals(functions.size(), english.size());
            assertSame(english, InitFunctionUtil.getFun());
        } finally {
            RequestContext.get().setLang(Lang.zh_CN);
        }
    }
}
