/*
 * Answer to a request for a new SMS code; it has the common fields only.
 */
package tr.gov.norvimex.haydi.entity;

public class TekrarSmsCevap extends Cevap
{
}
