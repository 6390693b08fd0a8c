/*
 * Converts objects to and from JSON text with one Gson instance. toJsonObject turns an object into
 * an org.json JSONObject by serializing it and parsing the text again. fromJson and toJsonObject
 * return null on any failure; toJson lets exceptions through.
 */
package json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class JsonMapper
{
    String className = getClass().getName();
    Gson mapper;

    public JsonMapper()
    {
        mapper = new Gson();
    }

    public Object fromJson(String json, Class valueType)
    {
        try
        {
            return mapper.fromJson(json, valueType);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String toJson(Object data)
    {
        return mapper.toJson(data);
    }

    public JSONObject toJsonObject(Object data)
    {
        try
        {
            JsonParser parser = new JsonParser();
            // getAsJsonObject throws when the data serializes to something other than an object,
            // such as a list or a string, so that input returns null.
            JsonElement element = parser.parse(toJson(data)).getAsJsonObject();
            return new JSONObject(element.toString());
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
