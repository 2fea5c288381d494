/*
 * Reads and writes String values through Gson's streaming API. A JSON null is read as an empty
 * string, while a null String is written as JSON null. Both methods pass any exception to rethrow,
 * so checked IO exceptions escape without being declared.
 */
package gson.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class StringAdapter extends TypeAdapter {
    @Override
    public Object read(JsonReader reader) {
        try {
            String val = "";
            // The null token must be consumed with nextNull before returning, otherwise the reader
            // stays positioned on it.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return val;
            }
            val = reader.nextString();
            return val;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    @Override
    public void write(JsonWriter writer, Object val) {
        try {
            String str;
            str = (String) val;
            if (str == null)
                writer.nullValue();
            else
                writer.value(str);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
