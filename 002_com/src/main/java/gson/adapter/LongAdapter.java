/*
 * Converts Long values to and from Gson JSON elements, and turns an empty string or the text null
 * into 0L when reading. serialize wraps the value in a JSON primitive, and deserialize tests the
 * string form before parsing a long.
 */
package gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

//Long 类型适配器（处理 Long）
public class LongAdapter implements JsonSerializer, JsonDeserializer {
    @Override
    public JsonElement serialize(Object val, Type type, JsonSerializationContext context) {
        Long lon;
        lon = (Long) val;
        return new JsonPrimitive(lon);
    }

    @Override
    public Object deserialize(JsonElement val, Type type, JsonDeserializationContext ctx) {
        Long l;
        try{ if (val.getAsString().equals(""))
        {
            l = 0L;
        }else if (val.getAsString().equals("null"))
        {
            l = 0L;
        }else
        {
            l = val.getAsLong();
        }} catch (Exception ignore){
            try {
                l = val.getAsLong();
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
        return l;
    }

}
