package com.lorsalix.backuphelper.Base.CloudStorage.Http;

/**
 * HTTP verbs used by the storage requests; the name is what goes on the request line.
 */
public enum HttpMethod
{
    DELETE,
    GET,
    HEAD,
    POST,
    PUT
}
