// Stand-in for the Alvitra platform's UsableClientConnection: what a usable client connection offers the platform.
package com.alvitra.sef.factory.connection;

import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.ClientFactory;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;

import org.bson.conversions.Bson;

public interface UsableClientConnection {

    void init(ClientFactory factory) throws ClientException;

    Object getCodec();

    void connect() throws ClientException;

    void disconnect() throws ClientException;

    int ping() throws ClientException;

    void raiseException(Exception exception);

    String getUrl();

    <T> Object toDocument(T entity) throws ClientException;

    <T> T fromDocument(Object document, Class<T> valueType) throws ClientException;

    Bson toBson(Object object) throws ClientException;

    String getServerVersion() throws ClientException;

    List<String> listCollections() throws ClientException;

    <T, TT> void insert(String collection, T object) throws ClientException;

    <T> UpdateResult update(String collection, T object) throws ClientException;

    <T> UpdateResult update(String collection, T object, String jsonCriteria) throws ClientException;

    <T> UpdateResult update(String collection, T object, String jsonCriteria, UpdateOptions options) throws ClientException;

    <T> DeleteResult deleteAll(String collection) throws ClientException;

    <T> DeleteResult delete(String collection, String jsonCriteria) throws ClientException;

    long count(String collection) throws ClientException;

    <T> List<T> findAll(String collection, Class<T> returnedObjectsType) throws ClientException;

    <T> T findOne(String collection, Class<T> returnedObjectsType) throws ClientException;

    <T> List<T> findAll(String collection, Class<T> returnedObjectsType, String jsonCriteria) throws ClientException;

    <T> List<T> findAll(String collection, Class<T> returnedObjectsType, String jsonCriteria, String jsonFieldsToInclude) throws ClientException;

    <T> T findOne(String collection, Class<T> returnedObjectsType, String jsonCriteria) throws ClientException;

    <T> T findOne(String collection, Class<T> returnedObjectsType, String jsonCriteria, String jsonFieldsToInclude) throws ClientException;

    FactoryConnectionService createConnectionService();
}
