/*
 * Converts Double values to and from Gson JSON elements, and reads an empty string or the text
 * null as 0.0 instead of failing. serialize wraps the value in a JSON primitive, and deserialize
 * compares the string form before it parses a double.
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

public class DoubleAdapter implements JsonSerializer, JsonDeserializer {
    @Override
    public JsonElement serialize(Object val, Type type, JsonSerializationContext context) {
        Double number = (Double) val;
        return new JsonPrimitive(number);
    }

    @Override
    public Object deserialize(JsonElement val, Type type, JsonDeserializationContext ctx) {
        Double result;
        try{ if (val.getAsString().equals(""))
        {
            result = 0.0;
        }else if (val.getAsString().equals("null"))
        {
            result = 0.0;
        }else
        {
            result = val.getAsDouble();
        }} catch (Exception ignore){
            try {
                result = val.getAsDouble();
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
        return result;
    }
}
