package com.elsanor;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Supposing a stream of multimedia data, extract its content and send it to a data-sink object.
 */
public final class ChunkParser {

    private ParserState state = ParserState.PROCESSING_RIFF_ROOT;
    private final VideoDataSink sink;

    public ChunkParser(VideoDataSink sink) {
        this.sink = sink;
    }

    public final void parse(InputStream is) throws IOException {
        final PushbackInputStream in = new PushbackInputStream(is);
        is = in;
        // While we are not in the end of the file...
        while (hasMoreData(in)) {
            // Read the next chunk.
            Chunk chunk = ChunkReader.readChunk(is);

            if (chunk instanceof ListChunk) {
                // If the given chunk is a list it does not have any content,
                // just a type and change the parser state, except for lists
                // that are not of interest. Change the state to process the
                // content of the list.
                switch (((ListChunk) chunk).listType) {
                    case INFO:
                        state = ParserState.PROCESSING_LIST_INFO;
                        break;
                    case MOVI:
                        state = ParserState.PROCESSING_LIST_MOVI;
                        break;
                    default:
                        // Skip this list.
                        chunk.skipData(is);
                }
            } else {
                // The chunk is a DataChunk, we still don't know its type,
                // depending on the parser state different types of data
                // chunks are valid here.
                switch (this.state) {
                    case PROCESSING_RIFF_ROOT: {
                        // At the beginning it must be a RIFF chunk.
                        if (!(chunk instanceof RiffChunk)) {
                            chunk.skipData(is);
                        }
                        break;
                    }

                    case PROCESSING_LIST_INFO: {
                        // Inside the INFO list there can be only data chunks.
                        if (chunk instanceof DataChunk) {
                            // Consume the data chunk as follows.
                            DataChunk cp = (DataChunk) chunk;
                            switch (cp.kind) {
                                case JUNK_VIDEO_INFO:
                                    // We have the video information.
                                    sink.setVideoData(cp.data);
                                    break;
                                case JUNK_SIGNATURE:
                                    // We have the signature.
                                    sink.setSignature(cp.data);
                                    break;
                                default:
                                    // Just skip unwanted chunks, such as JUNK-generic.
                                    chunk.skipData(is);
                            }
                        } else {
                            // Just skip unwanted chunks inside INFO list.
                            chunk.skipData(is);
                        }
                        break;
                    }

                    // Inside the MOVI list there must be data chunks
                    // containing video frame and signature information.
                    case PROCESSING_LIST_MOVI: {
                        if (chunk instanceof DataChunk) {
                            // Consume the data chunk as follows.
                            DataChunk cp = (DataChunk) chunk;
                            switch (cp.kind) {
                                case FRAME:
                                case FRAME_C:
                                    // Empty frames are ignored.
                                    if (cp.data.length > 0) {
                                        sink.addFrame(cp.data);
                                    }
                                    break;
                                case FRAME_INFO:
                                    sink.addFrameInfo(cp.data);
                                    break;
                                default:
                                    // Just skip unwanted chunks.
                                    chunk.skipData(is);
                            }
                        } else {
                            // Just skip unwanted chunks inside MOVI list.
                            chunk.skipData(is);
                        }
                        break;
                    }
                    default:
                        throw new IOException("Invalid parser state.");
                }
            }
        }
    }

    private static boolean hasMoreData(PushbackInputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            return false;
        }
        in.unread(b);
        return true;
    }
}
