package mqtt.transport;

import java.net.URI;
import java.util.Set;

import options.MqttConnectOptions;

import org.eclipse.paho.client.mqttv3.MqttException;

import network.MqttTransportClient;

/**
 * {@link MqttClientFactory}, as the name suggests, is a factory for {@link MqttTransportClient}.
 */
public interface MqttClientFactory {

    Set<String> getServerUris();

    /**
     * validates given server URI.
     * @param serverURI server URI
     * @throws IllegalArgumentException thrown when given server URI is invalid
     */
    void validateServerUri(URI serverURI) throws IllegalArgumentException;
    
    /**
     * Builds a transport client for one server URI with the given options and client id; creation
     * failures surface as MqttException.
     */
    MqttTransportClient createClient(URI serverURI, MqttConnectOptions connectOptions, String clientId) throws MqttException;

}
