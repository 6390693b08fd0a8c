/*
 * A missing basariliMi key leaves the field false, so callers that test isBasariliMi treat such an
 * answer as a failure.
 */
package tr.gov.norvimex.haydi.entity;

/**
 * What every server answer carries, under the JSON keys basariliMi and mesaj.
 */
public class Cevap
{
    private boolean basariliMi;
    private String mesaj;

    public boolean isBasariliMi()
    {
        return basariliMi;
    }

    public void setBasariliMi(boolean basariliMi)
    {
        this.basariliMi = basariliMi;
    }

    public String getMesaj()
    {
        return mesaj;
    }

    public void setMesaj(String mesaj)
    {
        this.mesaj = mesaj;
    }
}
