/**
 * Callback interface that receives one FormItem response through onResponse.
 */
public interface ResponseListener
{
  void onResponse(FormItem response);
}
