package com.lorsalix.backuphelper.Base.CloudStorage.Internal.parser;

import com.lorsalix.backuphelper.Base.CloudStorage.Model.DeleteObjectsRequest;

import java.io.UnsupportedEncodingException;

/**
 * Turns request objects into the XML bodies the storage server expects.
 */
public class RequestMarshallers
{
    /**
     * &lt;Delete&gt;&lt;Quiet&gt;true&lt;/Quiet&gt;&lt;Object&gt;&lt;Key&gt;k&lt;/Key&gt;&lt;/Object&gt;...&lt;/Delete&gt;, UTF-8.
     */
    public static class DeleteObjectsRequestMarshaller
    {
        public byte[] marshall(DeleteObjectsRequest request)
        {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xml.append("<Delete>");
            xml.append("<Quiet>").append(request.isQuiet()).append("</Quiet>");
            for (String strKey : request.getObjectKeys()) {
                xml.append("<Object><Key>").append(escapeXml(strKey)).append("</Key></Object>");
            }
            xml.append("</Delete>");

            try {
                return xml.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String escapeXml(String strText)
        {
            return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&apos;");
        }
    }
}
