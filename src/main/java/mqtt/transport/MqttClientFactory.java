package mqtt.transport;

import java.net.URI;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

import org.eclipse.paho.client.mqttv3.MqttException;

import org.eclipse.paho.client.mqttv3.internal.NetworkModule;

/**
 * {@link MqttClientFactory}, as the name suggests, is a factory for {@link NetworkModule}.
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
    NetworkModule createClient(URI serverURI, MqttConnectOptions connectOptions, String clientId) throws MqttException;

}
