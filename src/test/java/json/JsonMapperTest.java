/*
 * Pins JsonMapper's contract with the entity classes. fromJson fills fields by their JSON keys,
 * including inherited Cevap fields and nested IdKod lists, and returns null instead of throwing
 * for text that is not a JSON object. toJsonObject writes an object's fields under their names and
 * returns null for a list or for null.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import tr.gov.norvimex.haydi.HaydiTestRunner;
import tr.gov.norvimex.haydi.entity.IdKodListesiCevap;
import tr.gov.norvimex.haydi.entity.SmsDogrulaCevap;
import tr.gov.norvimex.haydi.entity.SmsDogrulaIstek;

@RunWith(HaydiTestRunner.class)
public class JsonMapperTest
{
    @Test
    public void fromJsonReadsServerKeysAndGivesNullOnBadInput()
    {
        JsonMapper mapper = new JsonMapper();
        SmsDogrulaCevap cevap = (SmsDogrulaCevap) mapper.fromJson("{\"basariliMi\":true,\"mesaj\":\"Tamam\"}", SmsDogrulaCevap.class);
        assertTrue(cevap.isBasariliMi());
        assertEquals("Tamam", cevap.getMesaj());
        IdKodListesiCevap liste = (IdKodListesiCevap) mapper.fromJson("{\"liste\":[{\"id\":4,\"kod\":\"Kaçak Avlanma\"}]}", IdKodListesiCevap.class);
        // Shows that an IdKod's toString yields kod, which is what lists display.
        assertEquals("Kaçak Avlanma", liste.getListe().get(0).toString());

        // HATA is the literal MainActivity checks before parsing, and it must not parse into an
        // answer either.
        assertNull(mapper.fromJson("HATA", SmsDogrulaCevap.class));
        // A JSON array is valid JSON but not an object, so it also yields null.
        assertNull(mapper.fromJson("[1, 2]", SmsDogrulaCevap.class));
    }

    @Test
    public void toJsonObjectGivesFieldsOrNullForNonObjects() throws Exception
    {
        JsonMapper mapper = new JsonMapper();
        JSONObject istek = mapper.toJsonObject(new SmsDogrulaIstek("3", "123456", "12345678901"));
        assertEquals("123456", istek.getString("smsKodu"));
        assertEquals("3", istek.getString("kisiId"));
        assertEquals("12345678901", istek.getString("kimlikNo"));

        assertNull(mapper.toJsonObject(Arrays.asList("a", "b")));
        assertNull(mapper.toJsonObject(null));
    }
}
