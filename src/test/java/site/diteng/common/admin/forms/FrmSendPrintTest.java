/*
 * Creates an asset class, an asset type and an asset card dated two months back, then sends two
 * months of that card to print. The print action must redirect to FrmSendPrint, whose page lists
 * the job and links to its PDF by a print key. That PDF is fetched with the same session and must
 * have two pages, one per requested item, each carrying the card heading and the corp number.
 */
package site.diteng.common.admin.forms;

import static com.sytenix.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.TestServer;

/**
 * The print action of the asset cards ends in FrmSendPrint, which shows the job and gives its PDF, one
 * page of the card's printer a checked card.
 */
class FrmSendPrintTest {

    @Test
    void assetCardsPrintThroughTheHub() throws Exception {
        HttpClient client = TestServer.signedIn();
        String run = Long.toString(System.currentTimeMillis() % 1000000);
        post(client, "/forms/FrmWareClassRecord.append", Map.of("opera", "append", "ClassName_", "打印设备" + run,
                "FAAccCode_", "1601", "CrAccCode_", "1602", "DrAccCode_", "6602"));
        // The class code is assigned by the form, so it is read back by the unique class name.
        String code = value("select Code_ from ware_class_record where CorpNo_='100001' and ClassName_=?", "打印设备" + run);
        post(client, "/forms/FrmWareClass.append", Map.of("opera", "append", "Code_", code, "WareName_", "扫描仪" + run,
                "Unit_", "台", "AssetType_", "1", "DeprecationMethod_", "1", "ServiceLife_", "36",
                "SalvageValuePercent_", "0.05"));
        String classCode = value("select ClassCode_ from ware_class where CorpNo_='100001' and WareName_=?", "扫描仪" + run);
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // Map.of takes at most ten pairs, so the first ten go into a mutable HashMap and the rest
        // are added with putAll.
        Map<String, String> card = new java.util.HashMap<>(Map.of("opera", "append", "DeptCode_", "D01",
                "WareCode_", classCode, "Code_", code, "OriginalValue_", "12000", "Num_", "1", "AssetType_", "1",
                "DeprecationMethod_", "1", "ServiceLife_", "12", "SalvageValuePercent_", "0.05"));
        card.putAll(Map.of("FAAccCode_", "1601", "DrAccCode_", "6602", "CrAccCode_", "1602",
                "InDate_", first.minusMonths(2).toString(), "IncMethod_", "直接购入"));
        // The card number is taken from the redirect target of the append, where it appears as the
        // assetNo parameter.
        Matcher m = Pattern.compile("assetNo=([0-9A-Za-z]+)").matcher(
                post(client, "/forms/FrmWareCardManage.append", card).uri().toString());
        assertTrue(m.find());
        String assetNo = m.group(1);

        // Both months are formatted yyyyMM; in any month M they are M − 1 and M − 2, the second
        // being the month the card entered service.
        String lastMonth = first.minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        String twoMonths = first.minusMonths(2).format(DateTimeFormatter.ofPattern("yyyyMM"));
        // Each items value is the card number and a month joined by a backtick, sent URL-encoded
        // as %60 (written %%60 because of String.format).
        HttpResponse<String> page = TestServer.get(client, String.format(
                "/forms/FrmWareCardManage.sendPrint?url=FrmWareCardManage&items=%s%%60%s&items=%s%%60%s",
                assetNo, lastMonth, assetNo, twoMonths));
        assertTrue(page.uri().getPath().endsWith("/FrmSendPrint"), page.uri().toString());
        assertTrue(page.body().contains("资产卡片") && page.body().contains(assetNo + "`" + lastMonth), page.body());
        Matcher key = Pattern.compile("FrmSendPrint\\.printFile\\?printKey=([0-9A-Za-z]+)").matcher(page.body());
        assertTrue(key.find(), page.body());

        HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(
                URI.create(TestServer.base() + "/forms/FrmSendPrint.printFile?printKey=" + key.group(1))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Any parameter such as a charset is cut off at ";" before the media type is compared.
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        PdfReader reader = new PdfReader(new ByteArrayInputStream(pdf.body()));
        // Two pages are expected, one for each of the two items sent to print.
        assertEquals(2, reader.getNumberOfPages());
        for (int i = 1; i <= 2; i++) {
            String text = PdfTextExtractor.getTextFromPage(reader, i);
            assertTrue(text.contains("资产卡片") && text.contains("100001"), text);
        }
    }

    private static HttpResponse<String> post(HttpClient client, String path, Map<String, String> params)
            throws Exception {
        return TestServer.post(client, path, params);
    }
}
