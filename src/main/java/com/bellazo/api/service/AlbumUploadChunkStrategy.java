/*
 * Sends one chunk of a file to a user's album as a POST request, and reads back the upload id and
 * server host name from the reply. The first constructor starts an upload: it sets offset 0 and a
 * total size and has no upload id. The second constructor continues an upload, using the id that
 * getUploadId returned after an earlier chunk. The chunk stream must be given through setChunkData
 * before execution, because preExecute hands it to the shared api together with the request
 * parameters. The codes 501, 511 and 515 are reported as UploadException.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.IFileUploadProgressEventListener;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.UploadException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads a single chunk of a file to the specified album
 * 
 */
public class AlbumUploadChunkStrategy extends SecureStrategy
{
    private static final Logger logger = LoggerFactory
            .getLogger(AlbumUploadChunkStrategy.class);

    private Album album;

    private InputStream chunkData;

    private String fileName;

    private static final long serialVersionUID = 579002082214594858L;

    /**
     * Byte position of this chunk within the file; it is 0 for a first chunk.
     */
    private int chunkOffset;

    private int chunkSize;

    /**
     * Stays 0 for a continuing chunk, so preExecute leaves total_size out of those requests.
     */
    private int totalSize;

    /**
     * Null for a first chunk, so no upload_id parameter is sent; parseContent fills it from the
     * reply.
     */
    private String uploadId;

    private String serverHost;

    public static final int UPLOAD_ERROR_FILE_NOT_FOUND = 511;

    public static final int UPLOAD_ERROR_IO_ERROR = 515;

    public static final int UPLOAD_ERROR_MAX_SIZE = 501;

    public AlbumUploadChunkStrategy( User user, Album album, String fileName,
            int chunkSize, int totalSize )
    {
        super( user );
        this.album = album;
        this.fileName = fileName;
        this.chunkOffset = 0;
        this.chunkSize = chunkSize;
        this.totalSize = totalSize;
    }

    /**
     * @param user
     * @param album
     * @param fileName
     * @param uploadId
     *            the upload id returned by a previous chunk call
     * @param chunkOffset
     * @param chunkSize
     */
    public AlbumUploadChunkStrategy( User user, Album album, String fileName,
            String uploadId, int chunkOffset, int chunkSize )
    {
        // totalSize is not set here and keeps its default of 0, so the server only learns the
        // total size from the first chunk.
        super( user );
        this.album = album;
        this.uploadId = uploadId;
        this.fileName = fileName;
        this.chunkOffset = chunkOffset;
        this.chunkSize = chunkSize;
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    @Override
    protected void parseContent( Object contentObject ) throws JSONException
    {
        JSONObject content = (JSONObject) contentObject;
        // Both keys must be in the reply content, because getString throws JSONException when a
        // key is missing.
        this.uploadId = content.getString( "upload_id" );
        this.serverHost = content.getString( "serverHostname" );
    }

    @Override
    protected String getMethod()
    {
        return "post";
    }

    @Override
    protected String getRequestPath()
    {
        String albumPath;
        try
        {
            // The username and album path are joined with "/" and encoded as one segment, so the
            // slash is escaped: "bob" and "trips" become "/album/bob%2Ftrips/uploadChunk".
            albumPath = URLEncoder.encode( this.user.getUsername() + "/"
                    + this.album.getPath(), "UTF-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException( e );
        }
        return "/album/" + albumPath + "/uploadChunk";
    }

    public void addFileUploadProgressEventListenter(
            IFileUploadProgressEventListener listener )
    {
        this.api.addFileUploadProgressEventListener( listener );
    }

    @Override
    public String cacheCode()
    {
        return null;
    }

    @Override
    protected void interpretError( int httpResponseCode, int jsonResponseCode,
            String message, JSONObject json ) throws APIException
    {
        APIException e = null;
        switch ( jsonResponseCode )
        {
            // The three upload-specific codes (max size, file not found, I/O error) become an
            // UploadException that carries both the HTTP code and the JSON code; any other code is
            // passed to the superclass handling.
            case UPLOAD_ERROR_MAX_SIZE:
            case UPLOAD_ERROR_FILE_NOT_FOUND:
            case UPLOAD_ERROR_IO_ERROR:
                e = new UploadException( message, httpResponseCode,
                        jsonResponseCode );
                break;
            default:
                super.interpretError( httpResponseCode, jsonResponseCode,
                        message, json );
        }
        throw e;
    }

    @Override
    protected void preExecute()
    {
        super.preExecute();
        Map<String, String> parameters = this.api.getParameters();
        // An id is present only when this object was built for a continuing chunk, or after a
        // reply has been parsed.
        if ( this.uploadId != null )
        {
            parameters.put( "upload_id", this.uploadId );
        }
        if ( this.totalSize > 0 )
        {
            parameters.put( "total_size", String.valueOf( this.totalSize ) );
        }
        parameters.put( "chunk_offset", String.valueOf( this.chunkOffset ) );
        // The same chunkSize is passed below as the stream length, so the declared size and the
        // bytes sent stay the same.
        parameters.put( "chunk_size", String.valueOf( this.chunkSize ) );

        // We setup the upload data stream
        api.setUploadStream( this.chunkData, this.chunkSize, this.fileName );
    }

    /**
     * @return the album
     */
    public Album getAlbum()
    {
        return this.album;
    }

    /**
     * @param chunkData
     */
    public void setChunkData( InputStream chunkData )
    {
        // The stream is only held here; it is not handed to the api until preExecute runs.
        this.chunkData = chunkData;
    }

    /**
     * @return the fileName
     */
    public String getFileName()
    {
        return this.fileName;
    }

    /**
     * @return the serverHost
     */
    public String getServerHost()
    {
        return this.serverHost;
    }

    /**
     * @return the uploadId
     */
    public String getUploadId()
    {
        // After a chunk succeeds, pass this value to the second constructor to send the next chunk
        // of the same upload.
        return this.uploadId;
    }
}
