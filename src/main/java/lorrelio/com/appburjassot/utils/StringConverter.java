package lorrelio.com.appburjassot.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Retrofit converter that hands the body of an answer over as a String, for the callers that
 * parse it themselves.
 */
public class StringConverter implements Converter {

    /**
     * @param body the answer's body
     * @param type the callback's type, String
     * @return the body as text, in the charset of its content type (UTF-8 when none)
     */
    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        String charset = MimeUtil.parseCharset(body.mimeType(), "UTF-8");
        try {
            InputStream in = body.in();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads to the end of the stream, so the whole body is held in memory; an empty
                // body gives "".
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // An unknown charset name raises UnsupportedEncodingException, an IOException, so
                // it reaches the caller as ConversionException.
                return out.toString(charset);
            } finally {
                // Closed in finally so the stream is released even when a read fails.
                in.close();
            }
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }

    /**
     * @param object a value to send
     * @return the value as plain text
     */
    @Override
    public TypedOutput toBody(Object object) {
        // String.valueOf sends a null object as the text "null", not as an empty body.
        return new TypedString(String.valueOf(object));
    }
}
