/*
 * Renders an intent as multi-line text: action, MIME type, data URI and each extra as its own key
 * - value line. The static infoOf is the only entry point, and the class cannot be instantiated.
 */
package de.evtevo.and.general.app;

import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

/**
 * Helper with android specific tools.
 */
public class ComponentUtil
{
    private static final Class<ComponentUtil> CL = ComponentUtil.class;
    private static final String CN = CL.getSimpleName();

    /**
     * No instances of {@link ComponentUtil}.
     */
    private ComponentUtil()
    {
        super();
    }

    /**
     * Get info for intent.
     *
     * @param intent  the intent with info to return
     * @param builder optional initial {@link StringBuilder} to append info to
     * @return the info of the intent
     */
    public static String infoOf(Intent intent, StringBuilder builder)
    {
        // A null builder starts empty; a supplied builder keeps its earlier content, so the
        // returned string includes that prefix too.
        if (builder == null)
        {
            builder = new StringBuilder();
        }

        // A null intent adds only the word null after any existing content.
        if (intent == null)
        {
            builder.append("null");
        }
        else
        {
            builder.append("action: ").append(intent.getAction()).append("\n");
            builder.append("mime: ").append(intent.getType()).append("\n");
            builder.append("uri: ").append(intent.getData()).append("\n");
            Bundle bundle = intent.getExtras();
            builder.append("extras: ");
            // An intent without extras ends with the line "extras: null".
            if (bundle == null)
            {
                builder.append("null");
            }
            else
            {
                Set<String> keys = bundle.keySet();
                if (keys != null)
                {
                    // For example, two extras give "2 key - value pair(s):" followed by two lines
                    // of the form "o key - value".
                    builder.append(keys.size()).append(" key - value pair(s): ").append("\n");
                    for (String key : keys)
                    {
                        builder.append("o ").append(key).append(" - ");
                        switch (key)
                        {
                            // EXTRA_TEXT is read as a string; every other key uses the untyped
                            // get, and a null value prints as null.
                            case Intent.EXTRA_TEXT:
                                builder.append(bundle.getString(key));
                                break;
                            default:
                                builder.append(bundle.get(key));
                                break;
                        }
                        builder.append("\n");
                    }
                }
            }
        }

        return builder.toString();
    }
}
