/*
 * Chooses the reply class from the reply's first byte and, for 'U' replies, from the code of the
 * request that was sent. It also builds fixed error replies for a lost connection and for silence,
 * with codes -1 and -2.
 */
package ru.valvovo.hardware.printer.Atol;

public class ResponseFactory {
    public static AtolResponse getResponse(int requestCode, byte[] response) {
        AtolResponse atolResponse = null;

        // The response must be non-null and hold at least one byte, or this throws.
        int commandCode = response[0];

        switch (commandCode) {
            case 'D':
                atolResponse = new StateRequestResponse(response);
                break;

            case 'U':
                // requestCode is compared with signed byte constants, so callers must pass the
                // code as a signed value; GetFMDStateMessage.CODE is -82.
                if (requestCode == GetFMDStateMessage.CODE)
                    atolResponse = new GetFMDStateResponse(response);
                else if (requestCode == ReadRegisterMessage.CODE)
                    atolResponse = new ReadRegisterResponse(response);
                else
                    atolResponse = new AtolResponse(response);
                break;
            default:
                atolResponse = new AtolResponse(response);
        }

        return atolResponse;
    }

    public static AtolResponse getConnectionLostResponse() {
        // The anonymous subclass pins isError, the message and the code so that they never depend
        // on content, which is null.
        return new AtolResponse(-1, null) {
            @Override
            public boolean isError() {
                return true;
            }

            @Override
            public String getErrorMessage() {
                return "getConnectionLostResponse";
            }

            @Override
            public int getErrorCode() {
                return -1;
            }
        };
    }

    public static AtolResponse getNoResponse() {
        return new AtolResponse(-2, null) {
            @Override
            public boolean isError() {
                return true;
            }

            @Override
            public String getErrorMessage() {
                return "no response";
            }

            @Override
            public int getErrorCode() {
                return -2;
            }
        };
    }
}
