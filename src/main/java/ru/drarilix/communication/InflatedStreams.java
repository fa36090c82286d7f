package ru.drarilix.communication;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * The deflate streams (one per reply) that follow each other on one input, each inflated by its own
 * inflater. An inflater reads its input in chunks, so when its stream ends it may already hold the
 * first bytes of the next one: next() hands those on to the next inflater before the rest of the input.
 */
public class InflatedStreams {
    private final InputStream input;
    private Inflater inflater;
    private byte[] chunk;
    private int chunkLength;

    public InflatedStreams(InputStream input) {
        this.input = input;
    }

    /** The next stream, inflated and buffered. */
    public InputStream next() {
        int left = inflater == null ? 0 : inflater.getRemaining();
        InputStream from = left == 0 ? input
                : new SequenceInputStream(new ByteArrayInputStream(chunk, chunkLength - left, left), input);
        inflater = new Inflater();
        return new BufferedInputStream(new InflaterInputStream(from, inflater, 16384) {
            @Override
            protected void fill() throws IOException {
                super.fill();
                chunk = buf;
                chunkLength = len;
            }
        }, 16384);
    }
}
