package com.fenvolia.app.ui

import com.fenvolia.app.data.Conversation

// Passes the conversation id to the open callback.
internal class MessageOpenAction(
    private val onOpen: (String) -> Unit,
    private val conversation: Conversation,
) : () -> Unit {
    /**
     * Reads the id at click time from the conversation given at construction.
     */
    override fun invoke() { onOpen(conversation.id) }
}
