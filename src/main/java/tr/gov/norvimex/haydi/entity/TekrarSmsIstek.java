/*
 * Request for a new SMS code, naming the user by kisiId and kimlikNo.
 */
package tr.gov.norvimex.haydi.entity;

public class TekrarSmsIstek
{
    private String kisiId;
    private String kimlikNo;

    public TekrarSmsIstek(String kisiId, String kimlikNo)
    {
        this.kisiId = kisiId;
        this.kimlikNo = kimlikNo;
    }
}
