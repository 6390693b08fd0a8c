/*
 * Sends a report as one multipart POST in the background while a horizontal progress dialog shows
 * the upload percentage, then shows a popup with the outcome. onPreExecute builds the HTTP client
 * and the dialog. doInBackground builds and posts the form and sets success and message.
 * onProgressUpdate feeds the dialog, and onPostExecute closes it and shows the result. The client
 * is created only in onPreExecute, so the task has to be started with execute rather than by
 * calling doInBackground directly.
 */
package app;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import tr.gov.norvimex.haydi.activity.AciklamaActivity;
import tr.gov.norvimex.haydi.entity.IdKod;
import tr.gov.norvimex.haydi.entity.YardimIsteCevap;

/**
 * Takes no input, publishes Integer percentages and produces no result value.
 */
public class UploadTask extends AsyncTask<Void, Integer, Void>
{
    private ProgressDialog progressDialog;
    private Context context;
    private HttpClient httpClient;
    /**
     * Total body size, set just before the request is sent; the progress callbacks divide by it.
     */
    private long contentLength;
    private String filePath;
    private String reportId;
    private String latitude;
    private String longitude;
    private String address;
    private String cityName;
    private String districtName;
    private String identityNumber;
    private String description;
    private String contactConsent;
    private String photoSource;
    private String fileType;
    private TextView messageView;
    String animalReport; //boolean
    String animalId; //string
    String animalCode; //string
    String environmentCheck;
    /**
     * These stay false and the failure text when the request fails or the status is not 200, and
     * the failure popup shows that text.
     */
    boolean success = false;
    String message = "Hata Oluştu Lütfen Daha Sonra Tekrar Deneyiniz";
    Integer maxProgress = 100;
    Notification notification = null;

    public UploadTask(Context context, String filePath, String reportId, String latitude, String longitude, String address, String cityName, String districtName, String identityNumber, String description, String contactConsent, String photoSource, String fileType, TextView messageView, boolean animalReport, IdKod animalType, boolean environmentCheck)
    {

        this.context = context;
        this.filePath = filePath;
        this.reportId = reportId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.districtName = districtName;
        this.cityName = cityName;
        this.identityNumber = identityNumber;
        this.description = description;
        this.contactConsent = contactConsent;
        this.photoSource = photoSource;
        this.fileType = fileType;
        this.messageView = messageView;
        this.animalReport = String.valueOf(animalReport);
        // Calls methods on animalType, so a null animalType throws here in the constructor.
        this.animalId = String.valueOf(animalType.getId());
        this.animalCode = String.valueOf(animalType.getKod());
        // Booleans and the id and code are stored as String.valueOf text, so true becomes "true",
        // because every form field is sent as a text part.
        this.environmentCheck = String.valueOf(environmentCheck);
    }

    /**
     * Anchors the popup on the message view with redirect on, so closing it leads to
     * YardimIsteActivity on success and failure alike.
     */
    private void showMessage(String title, String message)
    {
        PopupHelper popupHelper = new PopupHelper();
        popupHelper.showPopup(messageView, context, message, true);
    }

    @Override
    protected Void doInBackground(Void... args)
    {
        try
        {
            // Both the path and the type being empty means there is no attachment: this branch
            // sends the text fields and an empty type but no file part. If only one of the two is
            // empty, for example path "" with type "image/jpeg", control falls through to the file
            // branch.
            if(filePath.equals("") && fileType.equals(""))
            {
                HttpPost httpPost = new HttpPost("https://reports.example/api/proxy/MultiPartIhbarKaydiOlustur");

                // The listener runs on the thread writing the body, this background thread, and
                // publishProgress hands each value to the UI thread.
                ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener()
                {
                    @Override
                    public void onProgress(long num)
                    {
                        // The percentage is bytes written divided by the total, times 100,
                        // truncated; for example, 2500 of 10000 bytes gives 25. The float cast
                        // keeps the division from truncating to zero before the multiply.
                        publishProgress((int) ((num / (float) contentLength) * 100));
                    }
                });

                // Each text field is a UTF-8 string part, so non-ASCII characters in the address
                // or description go out as UTF-8 bytes.
                multipartEntity.addPart("id", new StringBody(reportId, Charset.forName("UTF-8")));
                multipartEntity.addPart("enlem", new StringBody(latitude, Charset.forName("UTF-8")));
                multipartEntity.addPart("boylam", new StringBody(longitude, Charset.forName("UTF-8")));
                multipartEntity.addPart("adres", new StringBody(address, Charset.forName("UTF-8")));
                multipartEntity.addPart("ilceAdi", new StringBody(districtName, Charset.forName("UTF-8")));
                multipartEntity.addPart("ilAdi", new StringBody(cityName, Charset.forName("UTF-8")));
                multipartEntity.addPart("kimlikNumarasi", new StringBody(identityNumber, Charset.forName("UTF-8")));
                multipartEntity.addPart("ihbarciAciklamasi", new StringBody(description, Charset.forName("UTF-8")));
                multipartEntity.addPart("iletisimeGecilsinMi", new StringBody(contactConsent, Charset.forName("UTF-8")));
                multipartEntity.addPart("FotografKaynagi", new StringBody(photoSource, Charset.forName("UTF-8")));
                multipartEntity.addPart("hayvanIhbarMi", new StringBody(this.animalReport, Charset.forName("UTF-8")));
                multipartEntity.addPart("secilenHayvanMaddeId", new StringBody(this.animalId, Charset.forName("UTF-8")));
                multipartEntity.addPart("secilenHayvanMaddeKod", new StringBody(this.animalCode, Charset.forName("UTF-8")));
                multipartEntity.addPart("cevreDogaCheck", new StringBody(this.environmentCheck, Charset.forName("UTF-8")));
                multipartEntity.addPart("dosyaTipi", new StringBody(fileType, Charset.forName("UTF-8")));

                // Read after every part is added and before execute, so the progress callbacks,
                // which fire only while the body is written, divide by the final size.
                contentLength = multipartEntity.getContentLength();

                httpPost.setEntity(multipartEntity);
                // Blocks this background thread until the server answers or a 90-second timeout
                // set in onPreExecute runs out. A failed request jumps to the handlers at the end.
                HttpResponse response = httpClient.execute(httpPost);

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200)
                {
                    // Reads the whole response body as text; it is parsed only after the 200 check
                    // has passed.
                    String result = EntityUtils.toString(response.getEntity());
                    try
                    {
                        Gson gson = new Gson();
                        // In this branch a null or unparsable result is handled by the inner
                        // catch, so the outer handlers never see it.
                        YardimIsteCevap yardimIsteCevap = gson.fromJson(result, YardimIsteCevap.class);

                        // The server's flag, not the HTTP status, decides success; a 200 with a
                        // false flag still counts as a failure.
                        if(yardimIsteCevap.isBasariliMi())
                        {
                            success = true;
                            message = yardimIsteCevap.getMesaj();
                        }
                        else
                        {
                            success = false;
                            // Without a file, a rejected report shows the server's own message;
                            // the file branch below shows the fixed failure text instead.
                            message = yardimIsteCevap.getMesaj();
                        }
                    }
                    catch (Exception ex)
                    {
                        success = false;
                        message = "Hata Oluştu Lütfen Daha Sonra Tekrar Deneyiniz";
                    }

                }

                // Returns early so the file branch below never runs for a report without an
                // attachment.
                return null;
            }

            File file = new File(filePath);

            HttpPost httpPost = new HttpPost("https://reports.example/api/proxy/MultiPartIhbarKaydiOlustur");

            ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener()
            {
                @Override
                public void onProgress(long num)
                {
                    publishProgress((int) ((num / (float) contentLength) * 100));
                }
            });
            // The file part carries fileType as its content type and comes first; the same type is
            // then added again as a plain text field.
            multipartEntity.addPart("IhbarResim", new FileBody(file, fileType));
            multipartEntity.addPart("dosyaTipi", new StringBody(fileType, Charset.forName("UTF-8")));
            multipartEntity.addPart("id", new StringBody(reportId, Charset.forName("UTF-8")));
            multipartEntity.addPart("enlem", new StringBody(latitude, Charset.forName("UTF-8")));
            multipartEntity.addPart("boylam", new StringBody(longitude, Charset.forName("UTF-8")));
            multipartEntity.addPart("adres", new StringBody(address, Charset.forName("UTF-8")));
            multipartEntity.addPart("ilceAdi", new StringBody(districtName, Charset.forName("UTF-8")));
            multipartEntity.addPart("ilAdi", new StringBody(cityName, Charset.forName("UTF-8")));
            multipartEntity.addPart("kimlikNumarasi", new StringBody(identityNumber, Charset.forName("UTF-8")));
            multipartEntity.addPart("ihbarciAciklamasi", new StringBody(description, Charset.forName("UTF-8")));
            multipartEntity.addPart("iletisimeGecilsinMi", new StringBody(contactConsent, Charset.forName("UTF-8")));
            multipartEntity.addPart("FotografKaynagi", new StringBody(photoSource, Charset.forName("UTF-8")));
            multipartEntity.addPart("hayvanIhbarMi", new StringBody(this.animalReport, Charset.forName("UTF-8")));
            multipartEntity.addPart("secilenHayvanMaddeId", new StringBody(this.animalId, Charset.forName("UTF-8")));
            multipartEntity.addPart("secilenHayvanMaddeKod", new StringBody(this.animalCode, Charset.forName("UTF-8")));
            multipartEntity.addPart("cevreDogaCheck", new StringBody(this.environmentCheck, Charset.forName("UTF-8")));

            contentLength = multipartEntity.getContentLength();

            httpPost.setEntity(multipartEntity);
            HttpResponse response = httpClient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200)
            {
                String result = EntityUtils.toString(response.getEntity());
                Gson gson = new Gson();
                YardimIsteCevap yardimIsteCevap = gson.fromJson(result, YardimIsteCevap.class);

                if (yardimIsteCevap.isBasariliMi())
                {
                    success = true;
                    message = yardimIsteCevap.getMesaj();
                }
                else
                {
                    success = false;
                    message = "Hata Oluştu Lütfen Daha Sonra Tekrar Deneyiniz";
                }
            }
        }
        // a failed request, or an answer that is empty or not JSON, leaves success false and the
        // failure text in message
        catch (ClientProtocolException ex) { }
        catch (IOException ex) { }
        catch (RuntimeException ex) { }

        // Both paths return null; the outcome is passed on only through success and message.
        return null;
    }

    /**
     * Runs on the UI thread through onPostExecute. It closes the progress dialog, shows the
     * outcome popup and clears the static AciklamaActivity.imagePath whether or not the report
     * went through.
     */
    protected void showResult(Void result)
    {
        progressDialog.dismiss();
        if (success)
        {
            // On success the popup text is the server message followed by the address; message "A"
            // and address "B" give "A Konumunuz: B".
            showMessage("İhbarınız Alındı.", message + " Konumunuz: " + address);
            AciklamaActivity.imagePath = "";
        }
        else
        {
            showMessage("Hata Oluştu", message);
            AciklamaActivity.imagePath = "";
        }

    }
    protected void updateProgress(Integer... progress)
    {
        // Each publishProgress call passes one value, so the first element is the latest
        // percentage.
        progressDialog.setProgress(progress[0]);
    }
    @Override
    protected void onPostExecute(Void result)
    {
        showResult(result);
    }

    @Override
    protected void onPreExecute()
    {
        HttpParams params = new BasicHttpParams();
        // The connect and read timeouts are both 90000 ms, which is 90 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 90000);
        HttpConnectionParams.setSoTimeout(params, 90000);
        // Created here on the UI thread before doInBackground, which uses it.
        httpClient = new DefaultHttpClient(params);

        progressDialog = new ProgressDialog(context);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("İhbarınız Gönderiliyor...");
        // The dialog is not cancelable, so back cannot close it; only showResult dismisses it.
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        updateProgress(values);
    }
}
