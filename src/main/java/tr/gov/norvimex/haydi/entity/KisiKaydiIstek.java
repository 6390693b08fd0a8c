/*
 * Sign-up request body. Its field names become the JSON keys, so renaming a field changes what the
 * server receives.
 */
package tr.gov.norvimex.haydi.entity;

public class KisiKaydiIstek
{
    private String ad;
    private String soyad;
    private String kimlikNo;
    private String dogumYili;
    private String cepTelefonu;

    public KisiKaydiIstek(String ad, String soyad, String kimlikNo, String dogumYili, String cepTelefonu)
    {
        this.ad = ad;
        this.soyad = soyad;
        this.kimlikNo = kimlikNo;
        this.dogumYili = dogumYili;
        this.cepTelefonu = cepTelefonu;
    }
}
