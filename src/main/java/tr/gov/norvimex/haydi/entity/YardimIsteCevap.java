/*
 * Answer to a help request, holding only the common success flag and message.
 */
package tr.gov.norvimex.haydi.entity;

public class YardimIsteCevap extends Cevap
{
}
