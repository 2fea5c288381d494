/*
 * Converts Integer values to and from Gson JSON elements, and reads an empty string or the literal
 * text null as 0. serialize wraps the value in a JSON primitive, and deserialize checks the
 * element's string form before parsing it as an int.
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

public class IntegerAdapter implements JsonSerializer, JsonDeserializer {
    @Override
    public JsonElement serialize(Object val, Type type, JsonSerializationContext context) {
        Integer number = (Integer) val;
        return new JsonPrimitive(number);
    }
    @Override
    public Object deserialize(JsonElement val, Type type, JsonDeserializationContext ctx) {
        Integer result;
        // For example, "" or "null" gives 0 and "12" gives 12, while "abc" fails in getAsInt, is
        // caught here, fails again in the retry and leaves as JsonSyntaxException.
        try{ if (val.getAsString().equals(""))
        {
            result = 0;
        }else if (val.getAsString().equals("null"))
        {
            result = 0;
        }else
        {
            result = val.getAsInt();
        }} catch (Exception ignore){
            try {
                result = val.getAsInt();
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
        Integer value = result;

        return value;
    }

}
