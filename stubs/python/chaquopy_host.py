"""Host of the Chaquopy stand-in (stubs/java/com/chaquo/python): one JSON request a line on
stdin, {"module", "attr", "args"}, answered by one JSON line, {"result"} or {"error"}."""
import importlib
import json
import sys
import traceback

for line in sys.stdin:
    request = json.loads(line)
    try:
        module = importlib.import_module(request["module"])
        result = getattr(module, request["attr"])(*request["args"])
        reply = {"result": result if isinstance(result, (str, int, float, bool, type(None))) else str(result)}
    except Exception as e:
        traceback.print_exc()
        reply = {"error": "%s: %s" % (type(e).__name__, e)}
    sys.stdout.write(json.dumps(reply) + "\n")
    sys.stdout.flush()
