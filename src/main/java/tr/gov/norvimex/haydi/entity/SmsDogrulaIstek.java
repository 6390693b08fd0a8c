/*
 * Carries the typed SMS code together with the user's kisiId and kimlikNo; toJsonObject turns it
 * into a JSONObject under exactly these three keys.
 */
package tr.gov.norvimex.haydi.entity;

/**
 * Gson writes the fields under their names, which are the JSON keys SmsDogrula reads.
 */
public class SmsDogrulaIstek
{
    private String kisiId;
    private String smsKodu;
    private String kimlikNo;

    public SmsDogrulaIstek(String kisiId, String smsKodu, String kimlikNo)
    {
        this.kisiId = kisiId;
        this.smsKodu = smsKodu;
        this.kimlikNo = kimlikNo;
    }
}
