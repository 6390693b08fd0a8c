/*
 * Holds one key string and one value string, both set by the constructor.
 */
package model;

public class KeyValue
{
    private String key;
    private String value;

    public KeyValue(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
