package base.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a resource of KEY=VALUE lines. A text resource is read as UTF-8, any other in the
 * phone's own encoding. A value keeps its spaces, as the score label's trailing one.
 */
public class ConfigReader
{
    private Hashtable values = new Hashtable();

    public ConfigReader(String path, boolean text) throws java.io.IOException
    {
        InputStream in = getClass().getResourceAsStream(path);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) data.write(b);
        in.close();
        String all = text ? new String(data.toByteArray(), "UTF-8") : new String(data.toByteArray());
        int start = 0;
        while (start < all.length())
        {
            int end = all.indexOf('\n', start);
            if (end == -1) end = all.length();
            String line = all.substring(start, end);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            int eq = line.indexOf('=');
            if (eq > 0) values.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            start = end + 1;
        }
    }

    public int getInt(String key, int defaultValue)
    {
        String value = (String)values.get(key);
        if (value == null) return defaultValue;
        return Integer.parseInt(value.trim());
    }

    public String getString(String key)
    {
        return (String)values.get(key);
    }
}
