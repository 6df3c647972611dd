package site.diteng.common.admin.other.mall.diaoyou;

import org.springframework.stereotype.Component;

import jakarta.servlet.annotation.WebServlet;
import standin.mall.MallStandIn;

/**
 * 商城积分接口的替身（standin.mall.MallStandIn）挂在本程序的 /mall/* 下，mall.url 的缺省地址即指向它
 */
@Component
@WebServlet(urlPatterns = "/mall/*")
public class MallStandInServlet extends MallStandIn {
}
