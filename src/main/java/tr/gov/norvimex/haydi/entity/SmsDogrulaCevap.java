/*
 * Answer to SMS code confirmation, carrying only the common flag and message.
 */
package tr.gov.norvimex.haydi.entity;

public class SmsDogrulaCevap extends Cevap
{
}
