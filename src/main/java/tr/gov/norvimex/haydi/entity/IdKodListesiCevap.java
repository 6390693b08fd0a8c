/*
 * Adds the JSON array liste of IdKod entries to the common answer fields.
 */
package tr.gov.norvimex.haydi.entity;

import java.util.List;

public class IdKodListesiCevap extends Cevap
{
    private List<IdKod> liste;

    public List<IdKod> getListe()
    {
        return liste;
    }

    public void setListe(List<IdKod> liste)
    {
        this.liste = liste;
    }
}
