/*
 * Sign-up answer; kisiId names the new user in later requests.
 */
package tr.gov.norvimex.haydi.entity;

public class KisiKaydiCevap extends Cevap
{
    private String kisiId;

    public String getKisiId()
    {
        return kisiId;
    }
}
