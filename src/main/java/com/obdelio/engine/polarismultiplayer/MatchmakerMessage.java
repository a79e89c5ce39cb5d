package com.obdelio.engine.polarismultiplayer;

/**
 * The MatchmakerMessage class is a static compilation of the Opcode <-> Handler translation system
 */
public class MatchmakerMessage extends ProtocolMessage {
    // Opcode Translations
    public static final short Cl_ResetState		= 0x0201,
            Cl_Queue				= 0x0202,
            Cl_AcceptGame			= 0x0203,
            Cl_RejectGame			= 0x0204,
            Cl_GameOver				= 0x0205,

            Sv_QueueStatus			= 0x0251,
            Sv_GameFound			= 0x0252,
            Sv_GameStarted			= 0x0253,
            Sv_GameAborted			= 0x0254,
            Sv_PlayerInfo			= 0x0255;

    /**
     * Constructs a MatchmakerMessage object with the specified opcode.
     * @param in_opcode The opcode to assign to this instance of Message.
     */
    public MatchmakerMessage(short in_opcode) {
        // Client opcodes are 0x0201 to 0x0205, server opcodes 0x0251 to 0x0255; all lie below
        // SERVICE_OPCODE_LIMIT, so sentByService() is true for them.
        super (in_opcode);
    }
}
