package tr.gov.norvimex.haydi.entity;

public class SmsDogrulaCevap extends Cevap
{
    public boolean isBasarilimi()
    {
        return isBasariliMi();
    }
}
