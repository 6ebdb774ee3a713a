package gov.va.med.via.rpc.example;

import gov.va.med.via.rpc.RPCException;
import gov.va.med.via.rpc.client.RPCClient;
import java.util.Map;

/**
 * Signs on and stays connected, prints the DUZ, the greeting and a file's lookup table, selects a
 * patient, then disconnects. Arguments: site code, access code, verify code, patient DFN, file number.
 */
public class SignOnExample {
    public static void main(String[] args) throws RPCException {
        RPCClient client = new RPCClient(args[1], args[2], RPCClient.CPRS_CONTEXT, args[0], false);
        System.out.println("Signed on to " + client.getRPCServer() + ", DUZ " + client.getDuz());
        System.out.println(client.getGreeting());
        System.out.println("Lookup table of file " + args[4] + ":");
        for (Map.Entry<String, String> entry : client.getRpcConnection().getLookupTable(args[4]).entrySet()) {
            System.out.println("  " + entry.getKey() + " " + entry.getValue());
        }
        try {
            client.selectPatient(args[3]);
            System.out.println("Selected patient " + args[3]);
        } catch (RPCException e) {
            System.out.println("Patient " + args[3] + " not selected: " + e.getMessage());
        }
        client.disconnect();
    }
}
