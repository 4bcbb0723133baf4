package de.evtevo.jm.common.text;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class BasicLocalizerTest {

    @Test
    public void textsWithoutBundlesOrWithBrokenPatterns() {
        // No bundle exists, so the general mapper and the package's mapper are null.
        Localizer localizer = MessageLocalizer.instanceFor(Locale.ROOT);
        assertEquals("title", localizer.localFor(String.class, "title"));
        assertEquals("a {b (RTE:IllegalArgumentException)", localizer.localFor(String.class, "a {b", "x"));
    }
}
