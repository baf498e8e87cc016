// Stand-in for a gateway that runs scripts: besides what GatewayClientStandIn answers, a request
// {"type":"script","script":...,"bindings":{...},"timeout":ms} is run on the server's sandboxed Nashorn runner (JSRunner)
// and answered with the ScriptResult {"value":...,"logs":[...],"error":...}.
// Start: java -cp <classpath> stubs.gateway.ScriptGatewayStandIn <server url> <api key> [id] [name]
package stubs.gateway;

import com.drarotro.easycapture.core.services.scripting.JSRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

public class ScriptGatewayStandIn extends GatewayClientStandIn {

	public static void main(String[] args) {
		ScriptGatewayStandIn client = new ScriptGatewayStandIn();
		client.connect(args[0], args[1], args.length > 2 ? args[2] : "gateway-stand-in", args.length > 3 ? args[3] : "Gateway stand-in").join();
		System.out.println("Gateway connected");
		client.closed().join();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ObjectNode answer(JsonNode request) {
		if (!"script".equals(request.path("type").asText()))
			return super.answer(request);
		Map<String, Object> bindings = mapper.convertValue(request.path("bindings"), Map.class);
		return mapper.valueToTree(JSRunner.run(request.path("script").asText(), bindings, request.path("timeout").asLong(60000L)));
	}
}
