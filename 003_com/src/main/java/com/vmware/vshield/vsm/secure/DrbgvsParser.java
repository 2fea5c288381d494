/*
 * Runs known-answer tests read from text vector files. A DRBG section opens with a bracketed
 * algorithm line and five bracketed parameters, then has fifteen COUNT trials whose values are fed
 * to a HashDrbg; each generated value is written as a returnedBits line and, when verification is
 * on, compared with the file's ReturnedBits. A second mode reads RSA probable-prime sections and
 * checks whether BouncyCastle's RSA key generator accepts each e, p, q triple, matching the
 * expected P or F result. The reader, writer, line counter, current algorithm and modulus length
 * are instance state shared by every method, so one parser handles one stream at a time. Each
 * trial must read its values in the order the file lists them.
 */
package com.vmware.vshield.vsm.secure;

import com.vmware.vshield.vsm.utils.Formatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;

/**
 * Holds one input reader and one output writer at a time; main handles a file, and the two public
 * methods take streams from the caller, setting those fields before any parsing starts.
 */
public class DrbgvsParser {
    /**
     * Replaces the input file's last extension to name the response file, so vectors.req becomes
     * vectors.resp.
     */
    private static final String OUTPUT_EXTENSION = ".resp";

    /**
     * Bracketed header keys; the five listed in inputNames must each appear once per section
     * before its trials.
     */
    private static final String PREDICTION_RESISTANCE = "PredictionResistance";
    private static final String ENTROPY_INPUT_LEN = "EntropyInputLen";
    private static final String NONCE_LEN = "NonceLen";
    private static final String PERSONALIZATION_STRING_LEN = "PersonalizationStringLen";
    private static final String ADDITIONAL_INPUT_LEN = "AdditionalInputLen";
    @SuppressWarnings("unused")
    private static final String RETURNED_BITS_LEN = "ReturnedBitsLen";

    /**
     * Per-trial value names, each matched against the name part of a 'Name = hex' line.
     */
    private static final String ENTROPY_INPUT = "EntropyInput";
    private static final String ENTROPY_INPUT_PR = "EntropyInputPR";
    private static final String ENTROPY_INPUT_RESEED = "EntropyInputReseed";
    private static final String NONCE = "Nonce";
    private static final String PERSONALIZATION_STRING = "PersonalizationString";

    private static final String ADDITIONAL_INPUT = "AdditionalInput";
    private static final String ADDITIONAL_INPUT_RESEED = "AdditionalInputReseed";

    /**
     * Number of COUNT trials read per algorithm section, numbered 0 through 14.
     */
    private static final int TOTAL_TRIALS = 15;

    /**
     * Set only by the file entry point; the stream entry points leave inputFile and outputFile
     * unset.
     */
    File inputFile;
    BufferedReader inputReader;
    /**
     * Counts every physical line read, blank ones included, so it holds the true line number
     * stored in each ParsedLine.
     */
    int inputLinesRead;

    File outputFile;
    BufferedWriter outputWriter;

    /**
     * Stays false for the file entry point, so only returnedBits are written there; the stream
     * entry point sets it so each trial's second output is compared with the file's ReturnedBits.
     */
    private boolean verifyReturnedBits;

    /**
     * Arguments fill {} placeholders in order, e.g. error("Wrong count: expected {}, read {}", 3,
     * "4") prints a message naming 3 and 4.
     */
    private static void error(String errLine, Object... args) {
        System.err.println(Formatter.formatAsLogSFPattern(errLine, args));
    }

    /**
     * Prints and then throws, so no statement after a call to it runs; parsing stops at the first
     * structural error and the exception reaches the caller.
     */
    private static void errorExit(String errLine) {
        error(errLine);
        throw new RuntimeException(errLine);
    }

    private static void info(String s, Object... args) {
        System.out.println(Formatter.formatAsLogSFPattern(s, args));
    }

    /**
     * Writes to standard output just like info, so debug lines cannot be told apart or filtered
     * separately.
     */
    private static void debug(String s, Object... args) {
        System.out.println(Formatter.formatAsLogSFPattern(s, args));
    }

    /**
     * Line of input and fields parsed from it.
     */
    private static class ParsedLine {
        private final String inputLine;
        private final int lineNumber;
        /**
         * name and value stay null for comment lines; value is also null when the text has no '='.
         */
        private String name;
        private String value;

        /**
         * Empty lines are flagged as comments as well, so callers that skip comments also skip
         * them.
         */
        private boolean empty;
        private boolean bracketed;
        private boolean comment;
        private boolean whiteAtStart;
        /**
         * Set only by parseBracketedLine when a bracket is missing; name and value are then unset,
         * so callers must check it first.
         */
        private boolean error;

        /**
         * Parses at construction, so every flag and field is already set when the constructor
         * returns.
         */
        private ParsedLine(String inputLine, int lineNumber) {
            this.inputLine = inputLine;
            this.lineNumber = lineNumber;

            doParse(this.inputLine);
        }

        public String getInputLine() {
            return inputLine;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public boolean isEmpty() {
            return empty;
        }

        public boolean isBracketed() {
            return bracketed;
        }

        public boolean isComment() {
            return comment;
        }

        public boolean isWhiteAtStart() {
            return whiteAtStart;
        }

        public boolean isError() {
            return error;
        }

        /**
         * Parse input line into name, value, boolean pairs.
         */
        private void doParse(String input) {
            // Checked before trim, which would remove the leading whitespace it looks for; an
            // empty string leaves it false.
            if (input.length() > 0) {
                whiteAtStart = " \t\n\r".indexOf(input.charAt(0)) >= 0;
            }

            input = input.trim();
            empty = input.isEmpty();
            // Blank text counts as a comment and returns before charAt(0), which would fail on an
            // empty string.
            if (empty) {
                comment = true;
                return;
            }

            char firstChar = input.charAt(0);
            // Only the first character decides the kind of line: '[' for a header, '#' for a
            // comment, anything else a name/value line.
            bracketed = firstChar == '[';
            comment = firstChar == '#';

            if (!comment) {
                if (bracketed) {
                    parseBracketedLine(input);
                } else {
                    parseValue(input);
                }
            }
        }

        /**
         * Helper to parse input into a value.
         */
        private boolean parseValue(String input) {
            input = input.trim();
            // Only the first '=' splits, so a value may itself contain '='; 'Nonce = ab' gives
            // name Nonce and value ab, while 'Table for M-R Test' with no '=' keeps the whole text
            // as name.
            int divider = input.indexOf('=');
            if (divider < 0) {
                name = input;
                value = null;
            } else {
                name = input.substring(0, divider).trim();
                value = input.substring(divider + 1).trim();
            }

            return true;
        }

        /**
         * Helper to parse the inside of a bracketed field.
         */
        void parseBracketedLine(String input) {
            // The caller passes trimmed text that starts with '[', so start is normally 0.
            int start = input.indexOf('[');
            if (start < 0) {
                error("[ not found in \"" + inputLine + "\"");
                error = true;
                return;
            }

            // Takes the first ']' and ignores anything after it, so '[mod = 2048] x' yields name
            // mod and value 2048.
            int end = input.indexOf(']');
            if (end < 0) {
                error("] not found in \"" + inputLine + "\"");
                error = true;
                return;
            }

            // Only the text between the brackets is split, so '[SHA-256]' gives name SHA-256 with
            // a null value and '[PredictionResistance = True]' gives name PredictionResistance and
            // value True.
            input = input.substring(start + 1, end);
            parseValue(input);
        }

        /**
         * Format for error messages.
         */
        @Override
        public String toString() {
            if (lineNumber != 0) {
                return "(" + lineNumber + "): " + inputLine;
            }
            return inputLine;
        }
    }

    /**
     * The header keys every DRBG section must supply; readExpectedInputs uses them as the full set
     * of allowed and required bracketed names.
     */
    private final static String[] inputNames = { PREDICTION_RESISTANCE,
            ENTROPY_INPUT_LEN, NONCE_LEN, PERSONALIZATION_STRING_LEN,
            ADDITIONAL_INPUT_LEN };

    /**
     * Keyed by header name; a null value marks a header not yet read for the current section.
     */
    private final Map<String, ParsedLine> inputLines = new HashMap<String, ParsedLine>();

    /**
     * Set from each section's bracketed line and passed to every HashDrbg built for that section's
     * trials.
     */
    String algorithm;
    /**
     * Modulus size in bits, taken from an RSA section's [mod = n] line.
     */
    int length;

    /**
     * Get a pair of input / output to read and write.
     *
     * @param inputFilename
     * @throws IOException
     */
    private void getFiles(String inputFilename) throws IOException {
        // FileReader throws FileNotFoundException when the input is missing, before any output
        // file is created.
        inputFile = new File(inputFilename);
        inputReader = new BufferedReader(new FileReader(inputFile));
        // Resets the counter so line numbers start at 1 for this file.
        inputLinesRead = 0;

        String baseName = inputFile.getName();
        // Strips only the last extension, and a name with no dot keeps its full name: input gives
        // input.resp and a.b.req gives a.b.resp.
        int endBaseName = baseName.lastIndexOf('.');
        if (endBaseName < 0) {
            endBaseName = baseName.length();
        }
        baseName = baseName.substring(0, endBaseName) + OUTPUT_EXTENSION;

        // The response file goes in the input's directory; for a bare file name getParentFile is
        // null and the name resolves against the working directory.
        outputFile = new File(inputFile.getParentFile(), baseName);
        // FileWriter truncates any existing response file of that name.
        outputWriter = new BufferedWriter(new FileWriter(outputFile));
    }

    /**
     * Read non-empty lines from file.
     *
     * @return
     * @throws IOException
     */
    private String readInput(boolean allowEof) throws IOException {
        // Loops past blank lines so callers only see text, while each line read still advances the
        // counter.
        while (true) {
            String line = inputReader.readLine();
            if (line == null) {
                // With allowEof false, end of input throws, so callers that pass false never
                // receive null.
                if (!allowEof) {
                    errorExit("Unexpected end of input encountered.");
                }
                return null;
            }

            inputLinesRead++;
            line = line.trim();

            // Skip empty lines.
            if (line.length() > 0) {
                return line;
            }
        }
    }

    /**
     * Writes a '\n' line end on every platform and echoes the line to standard output.
     */
    private void writeLine(String line) throws IOException {
        outputWriter.write(line);
        outputWriter.write('\n');

        info(line);
    }

    /**
     * True once no header slot is null; an empty map would pass at once, which is why
     * readExpectedInputs presets every key.
     */
    private boolean expectedInputComplete() {
        for (Map.Entry<String, ParsedLine> entry : inputLines.entrySet()) {
            if (null == entry.getValue()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null only at end of input when allowEof is true; the line number is that of the line
     * just read.
     */
    private ParsedLine readLine(boolean allowEof) throws IOException {
        String inputLine = readInput(allowEof);
        if (inputLine == null) {
            return null;
        }

        return new ParsedLine(inputLine, inputLinesRead);
    }

    /**
     * Reads the expected inputs.
     *
     * @throws IOException
     */
    private void readExpectedInputs() throws IOException {
        // Drops the previous section's headers so each section must restate all five.
        inputLines.clear();

        for (String name : inputNames) {
            inputLines.put(name, null);
        }

        // Loops until every preset key has a line; the order of the headers does not matter.
        while (!expectedInputComplete()) {
            ParsedLine parsedLine = readLine(false);
            if (parsedLine.isError()) {
                errorExit("Error parsing input line: "
                        + parsedLine.getInputLine());
            }

            if (parsedLine.isComment()) {
                continue;
            }

            // Any unbracketed line before the headers are complete stops parsing, so trial data
            // cannot start early.
            if (!parsedLine.isBracketed()) {
                errorExit("Bracketed line expected: "
                        + parsedLine.getInputLine());
            }

            // A header such as '[Nonce]' without '=' is rejected because its length or flag could
            // not be read later.
            if (null == parsedLine.getValue()) {
                errorExit("No value found for input: " + parsedLine.getName());
            }

            // containsKey is needed because get returns null both for unknown names and for
            // headers not yet read.
            if (!inputLines.containsKey(parsedLine.getName())) {
                errorExit("Unexpected input line: "
                        + parsedLine.getInputLine());
            }
            ParsedLine previousEntry = inputLines.put(parsedLine.getName(),
                    parsedLine);

            // put returns the earlier line, so a non-null result means this header appeared twice
            // in the section.
            if (previousEntry != null) {
                errorExit("Duplicate input encountered: "
                        + parsedLine.getInputLine());
            }
        }
    }

    /**
     * Gets a parsed line, skips comments and whitespace.
     *
     * @return
     * @throws IOException
     */
    private ParsedLine getParsedLine() throws IOException {
        return getParsedLine(false);
    }

    /**
     * With eofOk false, end of input throws inside readInput, so null is returned only when eofOk
     * is true.
     */
    private ParsedLine getParsedLine(boolean eofOk) throws IOException {
        while (true) {
            ParsedLine parsedLine = readLine(eofOk);
            if (parsedLine == null) {
                return null;
            }

            if (parsedLine.isEmpty()) {
                continue;
            }

            // Comments are logged and skipped, so they may sit anywhere among the values.
            if (parsedLine.isComment()) {
                debug("Comment: {}", parsedLine.getInputLine());
                continue;
            }

            return parsedLine;
        }
    }

    /**
     * Gets a parsed line of a specific name. Lines not matching the name are
     * reported and skipped.
     *
     * @param name
     * @return
     * @throws IOException
     */
    private ParsedLine getParsedLine(String name) throws IOException {

        // Reads forward until the name matches, logging each skipped line; it never looks back, so
        // a value read out of file order is lost, and reaching end of input throws.
        while (true) {
            ParsedLine parsedLine = getParsedLine();

            if (name.equals(parsedLine.getName())) {
                return parsedLine;
            }

            info("reading {}, skipping\n\t{}", name, parsedLine.getInputLine());
        }
    }

    /**
     * Gets predication resistance as an integer value.
     *
     * @return
     */
    private Integer getPredictionResistance() {
        // Boolean.parseBoolean accepts only 'true' in any case, so 'True' gives 1 and 'False' or
        // any other text gives 0; readExpectedInputs must have run for the current section.
        ParsedLine parsedLine = inputLines.get(PREDICTION_RESISTANCE);
        return Boolean.parseBoolean(parsedLine.getValue()) ? 1 : 0;
    }

    /**
     * Parses a length header such as '[EntropyInputLen = 256]' to 256; a non-numeric value throws
     * NumberFormatException.
     */
    private int getInputValue(String inputName) {
        ParsedLine parsedLine = inputLines.get(inputName);
        return Integer.parseInt(parsedLine.getValue());
    }

    private BitString readBitString(String name, int length) throws IOException {
        ParsedLine parsedLine = getParsedLine(name);
        return new BitString(parsedLine.getValue(), length);
    }

    /**
     * Looks the bit length up by header name, so NONCE_LEN with '[NonceLen = 128]' reads Nonce as
     * 128 bits.
     */
    private BitString readBitString(String name, String lengthName)
            throws IOException {
        return readBitString(name, getInputValue(lengthName));
    }

    /**
     * A wrong count is only reported, not fatal; the trial still runs with the values that follow.
     */
    private void readCount(int count) throws IOException {
        ParsedLine parsedLine = getParsedLine("COUNT");
        int parsedCount = Integer.parseInt(parsedLine.getValue());
        if (parsedCount != count) {
            error("Wrong count: expected {}, read {}", count, parsedLine.getValue());
        }
    }

    /**
     * Prediction-resistance trial: reads COUNT, EntropyInput, Nonce and PersonalizationString,
     * then two rounds of AdditionalInput and EntropyInputPR, each round feeding one generate call
     * with that round's entropy.
     */
    private void performPrTrial(int count) throws IOException, StatusException {
        readCount(count);

        BitString entropyInput = readBitString(ENTROPY_INPUT, ENTROPY_INPUT_LEN);
        BitString nonce = readBitString(NONCE, NONCE_LEN);
        BitString personalizationString = readBitString(PERSONALIZATION_STRING,
                PERSONALIZATION_STRING_LEN);

        debug("{} = {}", ENTROPY_INPUT, entropyInput);
        debug("{} = {}", NONCE, nonce);
        debug("{} = {}", PERSONALIZATION_STRING, personalizationString);

        // A fresh instance per trial, so no generator state carries from one COUNT entry to the
        // next.
        HashDrbg hashDrbg = new HashDrbg(algorithm);
        hashDrbg.instantiate(null, getPredictionResistance(), entropyInput,
                nonce, personalizationString);

        BitString additionalInput = readBitString(ADDITIONAL_INPUT,
                ADDITIONAL_INPUT_LEN);
        BitString entropyInputPR = readBitString(ENTROPY_INPUT_PR,
                ENTROPY_INPUT_LEN);

        debug("{} = {}", ADDITIONAL_INPUT, additionalInput);
        debug("{} = {}", ENTROPY_INPUT_PR, entropyInputPR);

        // The first output is written to the response but never compared with the file.
        DeterministicRandomBitGenerator.BitStringResult returnedBitsResult = hashDrbg.generate(
                null, null, getPredictionResistance(), entropyInputPR,
                additionalInput);
        returnedBitsResult.checkResult();

        writeLine("returnedBits = " + returnedBitsResult.getBitString());

        // Second round: both values are read again, in the same order as the first round.
        additionalInput = readBitString(ADDITIONAL_INPUT, ADDITIONAL_INPUT_LEN);
        entropyInputPR = readBitString(ENTROPY_INPUT_PR, ENTROPY_INPUT_LEN);

        debug("{} = {}", ADDITIONAL_INPUT, additionalInput);
        debug("{} = {}", ENTROPY_INPUT_PR, entropyInputPR);

        returnedBitsResult = hashDrbg.generate(null, null,
                getPredictionResistance(), entropyInputPR, additionalInput);
        returnedBitsResult.checkResult();

        BitString returnedBits = returnedBitsResult.getBitString();
        String returnedBitsString = returnedBits.toString();
        writeLine("returnedBits = " + returnedBitsString);
        // Only the second output is checked: ReturnedBits is read with the generated value's bit
        // size and the two string forms are compared.
        if (verifyReturnedBits) {
            BitString verifyReturnedBits = readBitString("ReturnedBits",
                    returnedBits.getSize());
            String verifyString = verifyReturnedBits.toString();
            if (!returnedBitsString.equals(verifyString)) {
                // A mismatch throws, which ends all remaining trials and sections.
                throw new RuntimeException("Returned bits: "
                        + returnedBitsString + " not equal to expected: "
                        + verifyString);
            }
            info("ReturnedBits = {}, verified", verifyString);
        }

        hashDrbg.uninstantiate();
    }

    /**
     * Trial without prediction resistance: generate gets null entropy, and new entropy enters only
     * through the reseed between the two generate calls, using EntropyInputReseed and
     * AdditionalInputReseed.
     */
    private void performNoPrTrial(int count) throws IOException,
            StatusException {
        readCount(count);

        BitString entropyInput = readBitString(ENTROPY_INPUT, ENTROPY_INPUT_LEN);
        BitString nonce = readBitString(NONCE, NONCE_LEN);
        BitString personalizationString = readBitString(PERSONALIZATION_STRING,
                PERSONALIZATION_STRING_LEN);

        debug("{} = {}", ENTROPY_INPUT, entropyInput);
        debug("{} = {}", NONCE, nonce);
        debug("{} = {}", PERSONALIZATION_STRING, personalizationString);

        HashDrbg hashDrbg = new HashDrbg(algorithm);
        hashDrbg.instantiate(null, getPredictionResistance(), entropyInput,
                nonce, personalizationString);

        BitString additionalInput = readBitString(ADDITIONAL_INPUT,
                ADDITIONAL_INPUT_LEN);

        debug("{} = {}", ADDITIONAL_INPUT, additionalInput);

        // No per-call entropy is read from the file in this mode, so null is passed for it.
        DeterministicRandomBitGenerator.BitStringResult returnedBitsResult = hashDrbg.generate(
                null, null, getPredictionResistance(), null, additionalInput);
        returnedBitsResult.checkResult();

        writeLine("returnedBits = " + returnedBitsResult.getBitString());

        BitString entropyInputReseed = readBitString(ENTROPY_INPUT_RESEED,
                ENTROPY_INPUT_LEN);
        BitString additionalInputReseed = readBitString(ADDITIONAL_INPUT_RESEED,
                ADDITIONAL_INPUT_LEN);

        debug("{} = {}", ENTROPY_INPUT_RESEED, entropyInputReseed);
        debug("{} = {}", ADDITIONAL_INPUT_RESEED, additionalInputReseed);

        // reseed returns a status string rather than a result object, so the static checkResult is
        // used on it.
        String reseedStatus = hashDrbg.reseed(getPredictionResistance(),
                entropyInputReseed, additionalInputReseed);
        DeterministicRandomBitGenerator.BitStringResult.checkResult(reseedStatus);

        additionalInput = readBitString(ADDITIONAL_INPUT, ADDITIONAL_INPUT_LEN);

        debug("{} = {}", ADDITIONAL_INPUT, additionalInput);

        returnedBitsResult = hashDrbg.generate(null, null,
                getPredictionResistance(), null, additionalInput);
        returnedBitsResult.checkResult();

        BitString returnedBits = returnedBitsResult.getBitString();
        String returnedBitsString = returnedBits.toString();
        writeLine("returnedBits = " + returnedBitsString);
        // Same check as in the prediction-resistance trial: only the final output is compared.
        if (verifyReturnedBits) {
            BitString verifyReturnedBits = readBitString("ReturnedBits",
                    returnedBits.getSize());
            String verifyString = verifyReturnedBits.toString();
            if (!returnedBitsString.equals(verifyString)) {
                throw new RuntimeException("Returned bits: "
                        + returnedBitsString + " not equal to expected: "
                        + verifyString);
            }
            info("ReturnedBits = {}, verified", verifyString);
        }

        hashDrbg.uninstantiate();
    }

    /**
     * Reads input and executes a test case.
     *
     * @throws IOException
     * @throws StatusException
     *
     *             Parsing entries are such:
     *
     *             [SHA-256]
     *
     *             EntropyInput = 06032cd5eed33f39265f49ecb1f0d48b6f6c53d84692dbba2269c9c88c25d95f
     *             Nonce = 0e66f71edc43e42a45ad3c6fc6cdc4df
     *             PersonalizationString =
     *
     *             AdditionalInput = EntropyInputReseed =
     *             0df4700f7de9cea72501a134d1e20da1616e2a104200fbafa2619c0a02a97690
     *
     *             COUNT = 0 EntropyInputPR = 75f98b9f767aa1d5495da484860f49c1d302f0b86530f931ec39f8c38ff06f09
     *             ReturnedBits = 95575e51e6a76245d6a52ad857935704a57f12675ae5f99ea175b659ac20fb30
     *
     *             AdditionalInput = EntropyInputPR =
     *             f40e5c7321876ae8b4ca21ac5bffa09a1c6083b4587929ba7c12a97ffb1d11a3 ReturnedBits =
     *             c3b9fcc534ffb59730c776d8204e40c4693bce3015e7b8206fcf6bda7b0bc2a7
     *
     *             COUNT = 1 .
     *
     */
    private boolean parseTestCase() throws IOException, StatusException {
        // End of input before a section's algorithm line is the normal way a run ends.
        ParsedLine algorithmInput = getParsedLine(true);
        if (null == algorithmInput) {
            return false;
        }

        // The algorithm is the bracket text, so '[SHA-256]' gives SHA-256, and it must pass
        // HashDrbg.checkAlgorithm.
        if (!algorithmInput.isBracketed()
                || !HashDrbg.checkAlgorithm(algorithmInput.getName())) {
            errorExit("Unable to parse algorithm from: "
                    + algorithmInput.getInputLine());
        } else {
            algorithm = algorithmInput.getName();
        }

        readExpectedInputs();

        // Read once, so all 15 trials of a section use the same mode.
        Integer predictionResistance = getPredictionResistance();

        for (int i = 0; i < TOTAL_TRIALS; i++) {
            if (predictionResistance == 1) {
                performPrTrial(i);
            } else {
                performNoPrTrial(i);
            }
        }

        return true;
    }

    /**
     * Counts sections, not trials; each counted section ran all 15 of its trials.
     */
    private void parseTestCases() throws IOException, StatusException {
        int count = 0;
        while (parseTestCase()) {
            count++;
        }

        info("{} test iterations executed.", count);
    }

    /**
     * File entry point: the response file goes beside the input and verification stays off.
     */
    private void parseTestCase(String inputFilename) throws IOException,
            StatusException {
        getFiles(inputFilename);
        try {
            parseTestCases();
        } finally {
            // Closing the writer flushes the buffered response lines, and it runs even when a
            // trial throws.
            outputWriter.close();
            inputReader.close();
        }
    }

    /**
     * Stream entry point: turns verification on and leaves both streams open for the caller to
     * close.
     */
    public void parseTestCase(BufferedReader reader, BufferedWriter writer)
            throws IOException, StatusException {
        this.inputReader = reader;
        this.outputWriter = writer;

        this.verifyReturnedBits = true;

        parseTestCases();
    }

    /**
     * BigInteger with sign 1 reads the bytes as a positive magnitude, so a value whose first hex
     * digit is 8 or more does not turn negative; '010001' has six digits and so is read as 24
     * bits.
     */
    BigInteger parseBigInt(String value) {
        // Each hex digit of the value is four bits.
        BitString bitString = new BitString(value, value.length() * 4);
        return new BigInteger(1, bitString.getBytes());
    }

    /**
     * Reads RSA vectors: a [PrimeMethod = Probable Random Primes] line, a [mod = n] line and a
     * [Table for M-R Test = C.3] line, then groups of e, prandom, qrandom and Result lines until a
     * bracketed line starts the next section or input ends.
     */
    private boolean parseB33Tests() throws IOException, StatusException {
        ParsedLine primeMethod = getParsedLine(true);
        // Each pass handles one section; the bracketed line that ended the previous section's
        // groups becomes the next primeMethod.
        while (null != primeMethod) {

            if (!primeMethod.isBracketed()
                    || !primeMethod.getName().equals("PrimeMethod")
                    || !primeMethod.getValue().equals("Probable Random Primes")) {
                errorExit("Unable to parse PrimeMethod from: "
                        + primeMethod.getInputLine());
            }

            ParsedLine mod = getParsedLine(false);
            if (null == mod) {
                return false;
            }

            if (!mod.isBracketed() || !mod.getName().equals("mod")) {
                errorExit("Unable to parse mod from: " + mod.getInputLine());
            } else {
                length = Integer.parseInt(mod.getValue());
            }

            ParsedLine table = getParsedLine(false);
            if (null == table) {
                return false;
            }

            if (!table.isBracketed()
                    || !table.getName().equals("Table for M-R Test")
                    || !table.getValue().equals("C.3")) {
                errorExit("Unable to parse table from: " + table.getInputLine());
            }

            while (true) {
                // End of input is allowed here, which is how the last section ends.
                ParsedLine eLine = getParsedLine(true);
                if (null == eLine) {
                    return false;
                }

                // A bracketed line ends this section's groups and is validated again as the next
                // PrimeMethod header.
                if (eLine.isBracketed()) {
                    primeMethod = eLine;
                    break;
                }

                if (!eLine.getName().equals("e")) {
                    errorExit("Unable to parse e from: " + eLine.getInputLine());
                }

                // The next three lines must be prandom, qrandom and Result, in that order, with
                // nothing else between them.
                ParsedLine pLine = getParsedLine(false);
                if (!pLine.getName().equals("prandom")) {
                    errorExit("Unable to parse prandom from: "
                            + pLine.getInputLine());
                }

                ParsedLine qLine = getParsedLine(false);
                if (!qLine.getName().equals("qrandom")) {
                    errorExit("Unable to parse qrandom from: "
                            + qLine.getInputLine());
                }

                ParsedLine resultLine = getParsedLine();
                if (!resultLine.getName().equals("Result")) {
                    errorExit("Unable to parse result from: "
                            + resultLine.getInputLine());
                }

                BigInteger e = parseBigInt(eLine.getValue());
                BigInteger p = parseBigInt(pLine.getValue());
                BigInteger q = parseBigInt(qLine.getValue());

                debug("\n");
                debug("{} = {},\n from {}", "e", e.toString(16), eLine.getValue());
                debug("{} = {},\n from {}", "p", p.toString(16), pLine.getValue());
                debug("{} = {},\n from {}", "q", q.toString(16), qLine.getValue());
                debug("p.length = {}, p.bitLength = {}", p.toString(16).length() * 4, p.bitLength());
                debug("q.length = {}, q.bitLength = {}", q.toString(16).length() * 4, q.bitLength());

                // Result must start with "P" or "F", as in "P" or "F (reason)".
                String actualResult = "F";

                // actualResult starts as F, so any exception from setup or generation counts as a
                // failed key pair.
                try {
                    RSAKeyPairGenerator keygen = new RSAKeyPairGenerator();
                    // The random source is null because p and q come from the file; 100 is the
                    // primality certainty passed to the generator.
                    RSAKeyGenerationParameters param = new RSAKeyGenerationParameters(
                            e, null, length, 100);
                    keygen.init(param);
                    // Builds the key pair from the given p and q rather than searching for primes;
                    // only success sets P.
                    keygen.generateKeyPair(p, q);
                    info("Key pair generated.");

                    actualResult = "P";
                } catch (Exception ex) {
                    info(ex.getMessage());
                }
                info("Result = {}", resultLine.getValue());

                // A prefix match lets an expected value like 'F (reason)' match F; a mismatch
                // throws and stops the run.
                if (!resultLine.getValue().startsWith(actualResult)) {
                    info("result not verified.");
                    throw new RuntimeException("Expected: "
                            + resultLine.getValue() + "; Actual: "
                            + actualResult);
                } else {
                    info("result verified.");
                }
            }
        }

        // Reached when the outer loop sees no further header; the method returns false on every
        // path.
        return false;
    }

    /**
     * Sets the streams and runs the RSA checks; results are only logged, and any mismatch throws.
     */
    public void parseRsa2B33Test(BufferedReader reader, BufferedWriter writer)
            throws IOException, StatusException {
        this.inputReader = reader;
        this.outputWriter = writer;

        parseB33Tests();
    }

    /**
     * Takes the vector file path as the first argument; any failure, including a thrown mismatch,
     * is printed as a stack trace and main then returns normally.
     */
    public static void main(String[] argv) {
        if (argv.length == 0) {
            System.err.println("No input file specified.");
            return;
        }

        try {
            DrbgvsParser parser = new DrbgvsParser();
            parser.parseTestCase(argv[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
